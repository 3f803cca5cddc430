/*
 * Maps animation progress t to 1 - e^(-t/decay) * cos(frequency * t), a damped oscillation that
 * starts at 0 and settles toward 1.
 */
package dev.zombies.drawingbook;

import android.view.animation.Interpolator;

public class DampedInterpolator implements Interpolator{

	private double decay = 1.f;
	private double frequency = 10.f;
	
	public DampedInterpolator(double decayValue, double freq){
		this.decay = decayValue;
		this.frequency = freq;
	}
	
	@Override
	public float getInterpolation(float input) {
		
		 double decayAmount = Math.pow(Math.E, -(input / decay));
		 return (float) ((-1 * decayAmount * Math.cos(frequency * input)) + 1);
	
	}

}
