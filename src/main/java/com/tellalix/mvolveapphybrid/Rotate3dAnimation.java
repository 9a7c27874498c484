/*
 * Turns a view in 3D for an animation: initialize stores the centre and a Camera once the view's
 * size is known, and each frame builds the matrix from the interpolated angle and depth.
 */
package com.tellalix.mvolveapphybrid;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view in 3D about its centre, from one angle to another, about the Y axis or the X axis.
 */
public class Rotate3dAnimation extends Animation {

	private final float _fromDegrees;
	private final float _toDegrees;
	private final float _depthZ;
	private final boolean _reverse;
	private final boolean _aroundYAxis;
	private float _centerX;
	private float _centerY;
	private Camera _camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float depthZ, boolean reverse, boolean aroundYAxis) {
		_fromDegrees = fromDegrees;
		_toDegrees = toDegrees;
		_depthZ = depthZ;
		_reverse = reverse;
		_aroundYAxis = aroundYAxis;
	}

	@Override public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		_centerX = width / 2f;
		_centerY = height / 2f;
		_camera = new Camera();
	}

	@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear between the two angles: from 0 to 90, an interpolatedTime of 0.5 gives 45.
		float degrees = _fromDegrees + (_toDegrees - _fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		_camera.save();
		// Without reverse the depth falls from depthZ to 0; with reverse it rises from 0 to
		// depthZ.
		_camera.translate(0f, 0f, _reverse ? _depthZ * interpolatedTime : _depthZ * (1f - interpolatedTime));
		if (_aroundYAxis) { _camera.rotateY(degrees); }
		else { _camera.rotateX(degrees); }
		_camera.getMatrix(matrix);
		_camera.restore();
		// Shifting the centre to the origin before the turn and back after makes the view turn
		// about its centre.
		matrix.preTranslate(-_centerX, -_centerY);
		matrix.postTranslate(_centerX, _centerY);
	}
}
