/*
 * Hosts a controller's content in a CloseGestureLayout, so that dragging toward one screen edge
 * hides or finishes the window. init adds a style listener that resets the layout after a HIDE
 * style change completes. buildView creates the layout once and picks the closing edge from the
 * window style's visibility animation. It also wires a handler that turns a long enough toss into
 * hide or finish.
 */
package com.welvavia.feedly;

import android.view.View;

import com.welvavia.feedly.bridge.Events;
import com.welvavia.feedly.style.IStyleChangedListener;
import com.welvavia.feedly.style.StyleEventType;
import com.welvavia.feedly.style.VisibilityAnimationType;
import com.welvavia.feedly.utils.IEnabled;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.view.CloseGestureLayout;

public class GroupController extends Controller {
    private CloseGestureLayout fContentView;

    @Override
    public void init(String givenName, Main appContext) {
        super.init(givenName, appContext);
        addStyleChangeListener(new IStyleChangedListener() {

            @Override
            public void onStyleChangeComplete(StyleEventType evt, View target) {
                // reset gesture close state
                if(evt == StyleEventType.HIDE && fContentView != null) {
                    // When the handler accepts a gesture, the layout stays translated in its
                    // handler-running state, and resetCloseState only acts in that state.
                    // Resetting here lets a later showing start untranslated.
                    fContentView.resetCloseState();
                }
            }
        });
    }

    @Override
    public void buildView() {
        super.buildView();
        // Only the first buildView call creates and configures the layout; later calls keep it as
        // is.
        if(fContentView == null) {
            fContentView = new CloseGestureLayout(getApplicationContext());
            VisibilityAnimationType effect = fStyleManager.getWindowStyle().getEffect();
            CloseGestureLayout.CloseDirection closeDir = null;
            // The slide effect sets the edge the content is dragged toward, e.g. SLIDE_LEFT and
            // SLIDER both close to RIGHT. Any other effect leaves closeDir null.
            switch(effect) {
            case SLIDE_DOWN:
                closeDir = CloseGestureLayout.CloseDirection.TOP;
                break;
            case SLIDE_UP:
                closeDir = CloseGestureLayout.CloseDirection.BOTTOM;
                break;
            case SLIDE_LEFT:
                closeDir = CloseGestureLayout.CloseDirection.RIGHT;
                break;
            case SLIDER:
                closeDir = CloseGestureLayout.CloseDirection.RIGHT;
                break;
            case SLIDE_RIGHT:
                closeDir = CloseGestureLayout.CloseDirection.LEFT;
                break;
            default:
                break;
            }

            if(closeDir != null) {
                fContentView.setGivenName(getGivenName());
                fContentView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                fContentView.setBackgroundResource(android.R.color.transparent);
                fContentView.setCloseDirection(closeDir);
                // False makes every touch count as at the edge, so no child Web view's scroll
                // position is consulted.
                fContentView.setUseChildEdgeDetection(false);
                fContentView.setEnabled(new IEnabled() {

                    @Override
                    public <T> boolean isEnabled(T obj) {
                        // gesture is enabled when the window style allows hiding or closing by gesture
                        return fStyleManager.getWindowStyle().getHideGestureEnabled() ||
                                fStyleManager.getWindowStyle().getCloseGestureEnabled();
                    }
                });
                fContentView.setCloseHandler(new CloseGestureLayout.CloseHandler() {

                    @Override
                    public void onBeginGesture() {
                        onappeventGrouped(Events.WM_GESTURE_START);
                    }

                    @Override
                    public void onEndGesture() {
                    }

                    @Override
                    public boolean close(float tossMagnitude) {
                        // The toss arrives in pixels, so converting to dp keeps the 70 threshold
                        // independent of screen density. A false return makes the layout animate
                        // the content back.
                        final boolean closeGesture = Utils.pixelsToDp(tossMagnitude) > 70;
                        if(closeGesture) {
                            // Hide wins over finish when both gestures are enabled, and either
                            // call gets a gesture flag in its JSON argument.
                            if(fStyleManager.getWindowStyle().getHideGestureEnabled()) {
                                GroupController.this.hide(Json.parse("{\"gesture\":true}"));
                            } else if(fStyleManager.getWindowStyle().getCloseGestureEnabled()) {
                                GroupController.this.finish(Json.parse("{\"gesture\":true}"));
                            }
                        }
                        return closeGesture;
                    }
                });
            } else {
                // With no matching effect, the layout gets no direction, handler or enabled check,
                // yet it still becomes the content view.
                fLog.w("close gesture enabled but not using slide animation. close gesture disabled");
            }
            setContentView(fContentView);
        }
    }
}
