/*
 * Actor that plots a list of values as a line chart by painting a 512x256 Pixmap, uploading it to
 * a Texture and drawing that stretched on screen with font labels. addValue appends and rebuilds
 * the texture; draw reuses min, max, the step sizes and the grid values in soft that generateChart
 * last computed. The constructor runs generateChart once so draw always has a texture.
 */
package com.caldavel.carbox2d;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import java.util.ArrayList;

/** Klasa tworząca wykres wartości kolejnych generacji
 */
public class ChartControl extends Actor {
	private Texture texture;
	private int width, height, x, y;
	private int mapWidth = 512, mapHeight = 256;
	public ArrayList<Float> data = new ArrayList<Float>();
	private int plotWidth, plotHeight, offX, offY;
	private float xStep, yStep, min, max;
	private ArrayList<Float> soft = new ArrayList<Float>();
	private Skin skin; 
	
	/** Konstruktor wykresu
	 * @param 	skin	skin GUI
	 */
	public ChartControl(Skin skin) {
		this.skin = skin;
		x = 10;
		y = 10;
		// The drawn size is 650x270 including the offsets, so the 512x256 texture is stretched
		// when drawn.
		width = x + 640;
		height = y + 260;
		generateChart();
	}
	 /** Dodaje wartość i odświeża wykres
	  * @param 	x 	dodawana wartośc
	  */
	public void addValue(float x) {
		data.add(x);
		generateChart();
	}
	/** generator wykresów
	  */
	public void generateChart() {
		// The previous texture is freed before a new one replaces it on every rebuild.
		if (texture != null) texture.dispose();
		Pixmap p = new Pixmap(mapWidth, mapHeight, Format.RGBA8888);
		for (int y = 0; y < mapHeight; y++)
			for (int x = 0; x < mapWidth; x++) {
				// Border pixels are light grey; the interior uses alpha 0, since RGBA8888 keeps
				// alpha in the last byte.
				if (y == 0 || x == 0 || y == mapHeight - 1 || x == mapWidth - 1)
					p.drawPixel(x, y, 0xCCCCCCFF);
				else p.drawPixel(x, y, 0x22222200);
			}
		p.setColor(1, 1, 1, 1);
		p.drawLine(50, 20, 50, mapHeight - 40);
		p.drawLine(40, mapHeight - 50, mapWidth - 20, mapHeight - 50);
		// 512 - 80 gives 432 pixels of plot width.
		plotWidth = mapWidth - 40 - 20 - 20;
		offX = 50 + 20;
		if (data.size() == 0) xStep = 0;
		else xStep = (plotWidth - 20) / (float)data.size();
		plotHeight = mapHeight - 95;
		offY = 30;
		min = 1000000000;
		max = 0;
		for (float v : data) {
			if (v < min) min = v;
			if (v > max) max = v;
		}
		// With one value or all equal values yStep is 0, so every point sits on the baseline at
		// plotHeight + offY.
		if (max - min == 0) yStep = 0;
		else yStep = plotHeight / (max - min);
		
		p.setColor(1, 1, 1, 0.7f);
		// Pixmap y grows downward, so max maps to y = offY (30) and min to plotHeight + offY
		// (191).
		p.drawLine(offX - 20, (int)(plotHeight - ((max - min) * yStep) + offY), plotWidth + offX - 20, (int)(plotHeight - ((max - min) * yStep) + offY));
		p.drawLine(offX - 20, plotHeight + offY, plotWidth + offX - 20, plotHeight + offY);
		float step = 0.125f;
		// The grid step doubles from 0.25 until at most 4 steps span the range, e.g. range 3 gives
		// 0.25, 0.5, then 1.
		do {
			step = step * 2;
		} while ((max - min) / step > 4);
		soft.clear();
		// Only multiples of step strictly between min and max get a gridline; soft keeps them for
		// the labels in draw.
		for (float i = step; i < max; i += step) {
			if (i > min) {
				p.drawLine(offX - 20, (int)(plotHeight - ((i - min) * yStep) + offY), plotWidth + offX - 20, (int)(plotHeight - ((i - min) * yStep) + offY));
				soft.add(i);
			}
		}
		
		p.setColor(1, 0.7f, 0.7f, 1);
		for (int i = 0; i < data.size(); i++) {
			p.drawCircle((int)((xStep * i) + offX), (int)(plotHeight - ((data.get(i) - min) * yStep) + offY), 3);
			if (i != 0) 
				p.drawLine((int)((xStep * (i - 1)) + offX), (int)(plotHeight - (data.get(i - 1) - min) * yStep + offY), (int)((xStep * i) + offX), (int)(plotHeight - (data.get(i) - min) * yStep + offY));
		}
		
		texture = new Texture(p);
		p.dispose();
	}
	
	 /** Rysuje wykres	 
	  * @param 	batch		batch do rysowania
	  * @param 	parentAlpha	przezroczystość rodzica
	  */
	@Override
	public void draw(SpriteBatch batch, float parentAlpha) {
		batch.draw(texture, x, y, 0f, 0f, width, height, 1f, 1f, 0f, 0, 0, mapWidth, mapHeight, false, false);
		if (data.size() > 0) { 
			// Scales pixmap x to screen x, 650 / 512 here.
			float stepX = (float)width / (float)mapWidth;
			skin.getFont("default-font").draw(batch, "1", x + (offX * stepX) - 5, 50);
			skin.getFont("default-font").draw(batch, "" + data.size(), x + ((data.size() - 1) * xStep * stepX) + (offX * stepX) - 5, 45);
			float stepY = (float)height / (float)mapHeight;
			skin.getFont("default-font").draw(batch, String.format("%.2f", max), x + 10, height);
			skin.getFont("default-font").draw(batch, String.format("%.2f", min), x + 10, 55);
			for (int i = 0; i < soft.size(); i++) {
				// Screen y grows upward, so labels use (value - min) without the flip used in the
				// pixmap.
				skin.getFont("default-font").draw(batch, String.format("%.2f", soft.get(i)), x + 10, (soft.get(i) - min) * yStep * stepY + (offY * stepY) + 54);
			}
		} else {
			skin.getFont("default-font").draw(batch, "No Data", width / 2, height / 2);
		}
		
		super.draw(batch, parentAlpha);
	}
	
	/** Zwalnia teksturę wykresu
	 */
	public void dispose() {
		texture.dispose();
	}

}
