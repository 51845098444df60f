/*
 * Holds an AR curve's color, optional correction matrix and list of 3D world points, and flags
 * when the whole list has been replaced. setPoints swaps in a new list and raises the flag;
 * addPoints appends to the current list and leaves the flag as it is.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.ArrayList;
import java.util.List;

public class ARCurve extends Ownable {

	private String color;
	private List<WorldPoint> points = new ArrayList<WorldPoint>();
        private float[] correctionMatrix;
	
	private boolean isAllNewPoints;
	
	public List<WorldPoint> getPoints() {
		return points;
	}
	public void setPoints(Object[] points) {
		setPoints(getWorldPointsFromParameters(points));
	}
	public void setPoints(List<WorldPoint> points) {
		if (points != null) {
			this.points = points;
			this.isAllNewPoints = true;
		}
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public boolean isAllNewPoints() {
		return isAllNewPoints;
	}
	public void setIsAllNewPoints(boolean isAllNewPoints) {
		this.isAllNewPoints = isAllNewPoints;
	}
	public void addPoints(Object[] points) {
		addPoints(getWorldPointsFromParameters(points));
	}
	public void addPoints(List<WorldPoint> points) {
		getPoints().addAll(points);
	}
	/**
	 * Reads the flat array in x, y, z triples and narrows each value to float: six values give two
	 * points, and seven leave the last one unused. Elements must be Double; a null array gives
	 * null, which setPoints ignores.
	 */
	private static List<WorldPoint> getWorldPointsFromParameters(Object[] points) {
		if (points != null) {
			List<WorldPoint> worldPoints = new ArrayList<WorldPoint>();
			
			double[] xyz = new double[3];
			for (int i = 0; i < points.length; i++) {
				xyz[(int)(i % 3)] = ((Double)points[i]).doubleValue();
				if ((i % 3) == 2) {
					worldPoints.add(new WorldPoint((float)xyz[0], (float)xyz[1], (float)xyz[2]));
				}
			}
			return worldPoints;
		}
		return null;
	}
        
        public float[] getCorrectionMatrix() {
            return this.correctionMatrix;
        }
        
        public void setCorrectionMatrix(float[] correctionMatrix) {
            this.correctionMatrix = correctionMatrix;
        }
}
