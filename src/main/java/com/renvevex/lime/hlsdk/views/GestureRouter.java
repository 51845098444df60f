/*
 * Decides, for each touch gesture on the call view, whether events go to the telestration handler,
 * the pan-zoom handler or nowhere. Events are forwarded only while a lock session from
 * HLGssVideoManager's lock manager is held. Each gesture starts with the route OFF. Pan-zoom can
 * engage on the first or second pointer down when it is allowed and telestration is off.
 * Telestration engages on a one-finger move once a time or speed threshold is crossed. Up or
 * cancel resets the route and drops the lock. A dead session or a remotely acquired lock marks the
 * touch invalid, and events are ignored until that gesture ends.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.PanZoomLockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;

import timber.log.Timber;

public class GestureRouter {
	/**
	 * Milliseconds from the down event after which a move engages telestration, whatever its
	 * speed.
	 */
	private static final int TIME_THRESHOLD = 300;
	/**
	 * Pixels per second, because velocity is computed over 1000 ms; it is compared with the
	 * pointer's net speed.
	 */
	private static final int VELOCITY_THRESHOLD = 1000;
	/**
	 * Fraction of each side treated as the edge band; for a 1000x2000 view that is 50 pixels left
	 * and right and 100 pixels top and bottom.
	 */
	private static final double EDGE_THICKNESS = 0.05;

	private Route route = Route.OFF;
	private LockSession currentLockSession;
	/**
	 * Set when a lock could not be obtained or was lost mid-gesture; every event is then ignored
	 * until up or cancel clears it.
	 */
	private boolean isTouchInvalid;
	private GestureDetector doubleTapDetector;

	private TelestrationGestureHandler telestrationGestureHandler;
	private PanZoomGestureHandler panZoomGestureHandler;
	private boolean isEdgeSwipe = false;
	private VelocityTracker velocityTracker = null;

	public GestureRouter(Context context) {
		doubleTapDetector = new GestureDetector(context, new DoubleTapListener());
		telestrationGestureHandler = new TelestrationGestureHandler();
		panZoomGestureHandler = new PanZoomGestureHandler(context);
		velocityTracker = VelocityTracker.obtain();
	}

	public void setup() {
		telestrationGestureHandler.setup();
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
	}

	public void tearDown() {
		telestrationGestureHandler.tearDown();
		if (velocityTracker != null) {
			// After tearDown, setup must run again before more touches are routed, because
			// routeTouchEvent uses the tracker without a null check.
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	// Telestration stuff
	public boolean isTelestrationEnabled() { return telestrationGestureHandler.isEnabled(); }

	public void setTool(TelestrationTool tool) {
		telestrationGestureHandler.setTool(tool);
	}

	public void disableTelestration() {
		telestrationGestureHandler.disable();
	}

	public void enableTelestration() {
		telestrationGestureHandler.enable();
	}

	public boolean hasTelestration() {
		return telestrationGestureHandler.hasTelestration();
	}

	public TelestrationTool getTool() {
		return telestrationGestureHandler.getTool();
	}

	public void setColor(TelestrationColor color) {
		telestrationGestureHandler.setColor(color);
	}

	public TelestrationColor getColor() {
		return telestrationGestureHandler.getColor();
	}

	public void setToolAndColor(TelestrationTool tool, TelestrationColor color) {
		telestrationGestureHandler.setToolAndColor(tool, color);
	}

	public void clearAllTelestrations() {
		telestrationGestureHandler.clearAllTelestrations();
	}

	public void undoTelestration() {
		telestrationGestureHandler.undoTelestration();
	}

	/**
	 * Cancels any local stroke in progress. Only a held telestration session is dropped, together
	 * with every lock session; a pan-zoom session stays.
	 */
	public void onRemoteClearedTelestrations() {
		if(this.currentLockSession != null) {
			telestrationGestureHandler.onTelestrationActionUp(currentLockSession, true);
			if(this.currentLockSession instanceof TelestrationLockSession) {
				HLGssVideoManager.getInstance().getLockManager().invalidateLockSessions(true);
				currentLockSession = null;
			}
		}
	}

	void registerForEvents() {
		telestrationGestureHandler.registerForEvents();
	}

	void unregisterForEvents() {
		telestrationGestureHandler.unregisterForEvents();
	}

	public boolean routeTouchEvent(MotionEvent event, Rect viewRect) {
		HLGssVideoManager manager = HLGssVideoManager.getInstance();

		// && binds tighter than ||, so this reads as a dead session or an invalid touch.
		if (this.currentLockSession != null && this.currentLockSession.isDead() || isTouchInvalid) {
			// wait for action up to clear lock.
			if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				this.currentLockSession = null;
				telestrationGestureHandler.clearHoldingPoints();
				isTouchInvalid = false;
			}
			return false;
		}

		// Snapshot of the route before this event changes it; the forwarding switch below uses
		// this snapshot.
		Route newRoute = route;

		switch (event.getActionMasked()) {

			case MotionEvent.ACTION_DOWN:
				setIsEdgeSwipe((int) event.getX(), (int) event.getY(), viewRect);
				if(!isEdgeSwipe) {
					if(!isCoopMode()) {
						break;
					} else if(shouldEnableGestureRecognizer() && !telestrationGestureHandler.isEnabled()) {
						newRoute = route = Route.PANZOOM;
						// If the lock manager returns no session, later events of this gesture are
						// not forwarded to pan-zoom.
						currentLockSession = manager.getLockManager().getPanZoomLockSession();
					} else {
						// show holding point of telestration on down
						velocityTracker.clear();
						// The tracker is cleared just before this, so the velocity covers only
						// this gesture, starting at its down point.
						velocityTracker.addMovement(event);
						telestrationGestureHandler.addHoldingPoints(event, viewRect);
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				switch (newRoute) {
					case OFF:
						if(! shouldEnableGestureRecognizer()) {
							break;
						}
						// after first pointer down, wait for second to engage pan & zoom
						if(currentLockSession == null) {
							currentLockSession = HLGssVideoManager.getInstance().getLockManager().getPanZoomLockSession();
						}
						// No pan-zoom lock is available, so the rest of the gesture is ignored.
						if(currentLockSession == null) {
							isTouchInvalid = true;
						} else {
							newRoute = route = Route.PANZOOM;
						}
						break;

					case TELESTRATE:
						break;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				switch (newRoute) {
					case OFF:
						if (!telestrationGestureHandler.isEnabled()) {
							// DO NOTHING...
							break;
						}
						telestrationGestureHandler.addHoldingPoints(event, viewRect);
						// One pointer swipe can engage telestration
						long currentTime = event.getEventTime();
						long downTime = event.getDownTime();
						long eventElapsed = currentTime - downTime;
						// For example, a move 350 ms after down engages telestration even if the
						// finger is slow.
						if(eventElapsed >= TIME_THRESHOLD) {
							newRoute = route = Route.TELESTRATE;
							currentLockSession = HLGssVideoManager.getInstance().getLockManager().getTelestrationLockSession();
						} else if(!isEdgeSwipe) {
							velocityTracker.addMovement(event);
							velocityTracker.computeCurrentVelocity(1000);
							// For ACTION_MOVE the action index is 0, so this reads the first
							// pointer's velocity.
							int pointerId = event.getPointerId(event.getActionIndex());
							float xVelocity = velocityTracker.getXVelocity(pointerId);
							float yVelocity = velocityTracker.getYVelocity(pointerId);
							double netVelocity = Math.sqrt(Math.pow(xVelocity, 2) + Math.pow(yVelocity, 2));
							// The comparison is strict: vx 800 and vy 600 give exactly 1000 and do
							// not engage.
							if(netVelocity > VELOCITY_THRESHOLD) {
								newRoute = route = Route.TELESTRATE;
								currentLockSession = HLGssVideoManager.getInstance().getLockManager().getTelestrationLockSession();
							}
						}
						break;

					case TELESTRATE:
					case PANZOOM:	// pan-zoom gets interested later
						break;
				}

				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// telestration markup done, or touch is over
				telestrationGestureHandler.clearHoldingPoints();
				// reset the route for the next touch; this event still goes to the current route
				route = Route.OFF;
				isTouchInvalid = false;
				break;

			default:
				break;
		}

		doubleTapDetector.onTouchEvent(event);

		boolean consumedInBranch = false;

		// if lock not acquired, drop.  wait for lock acquire before service
		if(this.currentLockSession != null) {
			switch (newRoute) {
				case TELESTRATE:
					consumedInBranch = telestrationGestureHandler.onTouchEvent(event, viewRect, (TelestrationLockSession) currentLockSession);
					switch (event.getActionMasked()) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							currentLockSession = null;
							break;
						default:
							break;
					}
					break;
				case PANZOOM:	// pan-zoom gets interested later
					consumedInBranch = panZoomGestureHandler.onTouchEvent(event, viewRect, (PanZoomLockSession) currentLockSession);
					switch (event.getActionMasked())
					{
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							currentLockSession = null;
							break;
						default:
							break;
					}
					break;

				case OFF:
					break;
			}
		} 

		return consumedInBranch;
	}

	/***
	 * Lock Stuff
	 */

	public void onRemoteAcquiredLock(PhotoLockType lockType) {

		if(currentLockSession == null) {
			return;
		}

		boolean invalidateSession = false;

		// A remote pan-zoom always cancels the local gesture; a remote telestration cancels only a
		// local pan-zoom, so local drawing continues.
		switch (lockType) {
			case PAN_ZOOM:
				invalidateSession = true;
				break;
			case TELESTRATION:
				if(currentLockSession.getLockType() == PhotoLockType.PAN_ZOOM) {
					invalidateSession = true;
				}
				break;
			default:
		}

		if(invalidateSession)
		{
			currentLockSession.invalidate();
			HLGssVideoManager.getInstance().getLockManager().invalidateLockSessions(true);
			// Keeps the rest of this gesture ignored until up or cancel.
			isTouchInvalid = true;

			//cancel local actions
			telestrationGestureHandler.onTelestrationActionUp(currentLockSession, true);

			// release session
			currentLockSession = null;
		}
	}

	/***
	 * View stuff
	 */
	private final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override public boolean onDoubleTapEvent(MotionEvent e) {

			if (e.getActionMasked() == MotionEvent.ACTION_UP) {
				// Acts on the second tap's up only when no gesture is routed and no lock is held,
				// so a double tap while drawing or panning does not reset the photo.
				if(route == Route.OFF && currentLockSession == null) {
					HLGssVideoManager.getInstance().resetPhotoTransformMatrix(true);
				}
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			Timber.d("andrsdk-251 single tap");
			return super.onSingleTapConfirmed(event);
		}
	}

	private enum Route {
		OFF,
		TELESTRATE,
		PANZOOM
	}

	public void disableZoomAndPan(){
		panZoomGestureHandler.disableZoomAndPan(this.currentLockSession);
	}

	/**
	 * Face-to-face invalidates the held session and cancels local strokes; any role change clears
	 * all telestrations.
	 */
	public void onRoleChanged(RoleType role) {
		if(RoleType.FACE_TO_FACE == role) {
			if(currentLockSession != null) {
				currentLockSession.invalidate();
				telestrationGestureHandler.onTelestrationActionUp(currentLockSession, true);
			}
		}
		clearAllTelestrations();
	}

	/**
	 * Same choice as on ACTION_DOWN: in coop mode, pan-zoom when it is allowed and telestration is
	 * off, telestration when it is on, otherwise OFF.
	 */
	private Route pickGestureState(TelestrationGestureHandler telestrationHandler) {
		if(isCoopMode()) {
			if(shouldEnableGestureRecognizer() && !telestrationHandler.isEnabled()) {
				return Route.PANZOOM;
			} else if(telestrationHandler.isEnabled()) {
				return Route.TELESTRATE;
			}
		}
		return Route.OFF;
	}

	/**
	 * Pan-zoom needs the feature enabled and the view in photo, frozen or markup mode.
	 */
	private boolean shouldEnableGestureRecognizer() {
		HLGssVideoManager manager = HLGssVideoManager.getInstance();
		return  manager.isPanZoomOnPhotoEnabled() && (manager.isPhotoMode() || manager.isFrozen() || manager.inMarkupMode());
	}

	private boolean isCoopMode() {
		return RoleType.FACE_TO_FACE != HLGssVideoManager.getInstance().getLocalRoleType();
	}

	private void setIsEdgeSwipe(int x, int y, Rect viewRect) {
		Rect edgeRect = new Rect(
				viewRect.left + (int)(viewRect.width() * EDGE_THICKNESS),
				viewRect.top + (int)(viewRect.height() * EDGE_THICKNESS),
				viewRect.right - (int)(viewRect.width() * EDGE_THICKNESS),
				viewRect.bottom - (int)(viewRect.height() * EDGE_THICKNESS)
		);
		// Rect.contains excludes the right and bottom edges. For a 1000x2000 view the inner rect
		// runs from 50,100 to 950,1900, so a down at x=30 or x=950 counts as an edge swipe.
		isEdgeSwipe = !edgeRect.contains(x, y);
	}

}
