/*
 * A pill-shaped toggle for one chart column whose activated state sets how its title looks.
 * updateView binds a column and gives its color to the CheckPillDrawable background. When
 * activated, the title turns white and shifts right by a third of its left padding. Otherwise it
 * takes the column color. Changes animate over 300 ms unless setAnimateChanges(false) was called.
 * That setting is also passed to the background drawable. The title view is looked up in
 * onFinishInflate, so updateView and setActivated need an inflated layout.
 */
package ru.welrotec.aeonchart.view;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.welrotec.aeonchart.R;
import ru.welrotec.aeonchart.drawable.CheckPillDrawable;
import ru.welrotec.aeonchart.model.Column;

public class ToggleButton extends FrameLayout {

    private TextView titleView;
    private boolean animateChanges = true;
    private Column column;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The padding is read before the background is set and handed to the drawable, along with
        // a green color that updateView later replaces.
        Rect padding = new Rect(getPaddingLeft(), getPaddingTop(),
                getPaddingRight(), getPaddingBottom());

        CheckPillDrawable background = new CheckPillDrawable(context, Color.GREEN, padding);
        setBackground(background);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.title);
    }

    /**
     * Applies the column color without animation, whatever the current animateChanges setting.
     */
    public void updateView(Column column) {
        titleView.setText(column.name);

        this.column = column;
        int color = column.color;

        ((CheckPillDrawable) getBackground()).setColor(color);

        updateTitleColor(false);
    }

    private void updateTitleColor(boolean animated) {
        // White on the activated pill, the column color on the inactive one, and white when no
        // column is bound yet.
        int titleColor = isActivated() ? Color.WHITE : (column != null) ? column.color : Color.WHITE;

        if(animated) {
            ObjectAnimator.ofObject(titleView, "textColor", new ArgbEvaluator(),
                            titleView.getCurrentTextColor(), titleColor)
                    .setDuration(300)
                    .start();
        } else {
            titleView.setTextColor(titleColor);
        }

    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);

        updateTitleColor(animateChanges);

        // With a title left padding of 30 px the title moves 10 px right when activated.
        int offsetX = activated?(titleView.getPaddingLeft()/3):0;

        if(animateChanges) {
            titleView.animate().translationX(offsetX).setDuration(300).start();
        } else {
            titleView.setTranslationX(offsetX);
        }
    }

    /**
     * Appends to the caller's list only when this button is activated and bound, so calling it on
     * every button collects the selected names.
     */
    public void getSelectedColumnNames(ArrayList<String> names) {
        if(isActivated() && column != null) {
            names.add(column.name);
        }
    }

    public void setAnimateChanges(boolean animateChanges) {
        this.animateChanges = animateChanges;
        ((CheckPillDrawable) getBackground()).setAnimateChanges(animateChanges);
    }
}
