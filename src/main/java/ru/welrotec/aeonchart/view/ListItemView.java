/*
 * Displays one row of a column list: the column's name, a check-box icon built from the column's
 * color, and a divider that can be hidden. The child views are looked up in onFinishInflate, so
 * update and updateTheme only work after inflation.
 */
package ru.welrotec.aeonchart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.welrotec.aeonchart.R;
import ru.welrotec.aeonchart.drawable.CheckBoxDrawable;
import ru.welrotec.aeonchart.model.Column;

public class ListItemView extends FrameLayout implements ThemableView {
    private ImageView iconView;
    private TextView titleView;
    private View dividerView;

    public ListItemView(Context context) {
        super(context);
    }

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);
        dividerView = findViewById(R.id.divider);

        // The icon view is drawn through a software layer instead of a hardware one.
        iconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void update(Column column, boolean showDivider) {
        titleView.setText(column.name);
        // GONE rather than INVISIBLE, so a hidden divider takes up no space.
        dividerView.setVisibility(showDivider ? VISIBLE : GONE);

        // A new drawable is created on every update, using the color of the given column.
        CheckBoxDrawable drawable = new CheckBoxDrawable(getContext(), column.color);
        iconView.setImageDrawable(drawable);
    }

    @Override
    public void updateTheme(CustomTheme theme) {
        boolean nightMode = theme.nightMode;
        // The text and divider colors are fixed values picked by nightMode, not taken from the
        // theme's color fields.
        titleView.setTextColor(nightMode ? 0xffffffff : 0xff000000);
        dividerView.setBackgroundColor(nightMode ? 0xff161f29 : 0xffe0e0e0);
        invalidate();
    }
}
