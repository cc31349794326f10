// Stand-in for the unserved library uk.co.deanwild:materialshowcaseview, written from the app's calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A full-screen overlay over the activity's window, filled with the mask colour, with a hole
 * over the target and the title and content text next to it.
 */
public class MaterialShowcaseView extends FrameLayout {

    private View target;
    private boolean dismissOnTouch;
    private int maskColour = 0xdd000000;
    private boolean circleShape = true;
    private final TextView titleView;
    private final TextView contentView;
    private final LinearLayout textBox;
    private final Paint erase = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect targetRect = new Rect();
    private MaterialShowcaseSequence sequence;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        textBox = new LinearLayout(context);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(16);
        textBox.addView(titleView);
        textBox.addView(contentView);
        addView(textBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The overlay is added to the decor view at once, and dismiss() removes it at once, with no
     * fade; the library animates both by default.
     */
    void show(Activity activity, MaterialShowcaseSequence sequence) {
        this.sequence = sequence;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (sequence != null) {
            sequence.showNext();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }

    private boolean findTarget() {
        if (target == null || !target.isShown()) {
            return false;
        }
        int[] here = new int[2];
        int[] there = new int[2];
        getLocationInWindow(here);
        target.getLocationInWindow(there);
        targetRect.set(there[0] - here[0], there[1] - here[1],
                there[0] - here[0] + target.getWidth(), there[1] - here[1] + target.getHeight());
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!findTarget()) {
            textBox.setY((getHeight() - textBox.getHeight()) / 2f);
        } else if (targetRect.centerY() < getHeight() / 2) {
            textBox.setY(targetRect.bottom);
        } else {
            textBox.setY(targetRect.top - textBox.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColour);
        if (findTarget()) {
            if (circleShape) {
                canvas.drawCircle(targetRect.exactCenterX(), targetRect.exactCenterY(),
                        Math.max(targetRect.width(), targetRect.height()) / 2f, erase);
            } else {
                canvas.drawRect(targetRect, erase);
            }
        }
        canvas.restoreToCount(layer);
    }

    public static class Builder {

        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            view.titleView.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        /** Colour of the dismiss text; the app sets no dismiss text, so nothing shows it. */
        public Builder setDismissTextColor(int colour) {
            return this;
        }

        public Builder withCircleShape() {
            view.circleShape = true;
            return this;
        }

        public Builder withRectangleShape() {
            view.circleShape = false;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
