/*
 * Holds the x and y view coordinates of one touch or stamp.
 */
package dev.zombies.drawingbook;

class StrokePoint {
	float posX;
	float posY;
}
