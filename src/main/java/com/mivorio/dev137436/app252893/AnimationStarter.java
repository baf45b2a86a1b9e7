/*
 * Runnable that starts a stored Animation on a View when run. It holds the view only through a
 * weak reference.
 */
package com.mivorio.dev137436.app252893;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{
	private final WeakReference<View> viewRef;
	private final Animation anim;

	public AnimationStarter(View view, Animation a) {
		viewRef = new WeakReference<View>(view);
		anim = a;
	}

	@Override
	public final void run()
	{
		View subject = viewRef.get();
		// Does nothing if the view was collected, no animation was given, or the view is GONE.
		if (subject != null && anim != null && subject.getVisibility() != View.GONE)
		{
			subject.startAnimation(anim);
		}
	}
}
