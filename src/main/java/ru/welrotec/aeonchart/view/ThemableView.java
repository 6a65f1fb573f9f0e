package ru.welrotec.aeonchart.view;

/**
 * A view which can be externally themed by providing a custom theme
 */
public interface ThemableView {

    /**
     * Implementations recolour themselves from the theme's fields, and they may be called again
     * with another theme.
     */
    void updateTheme(CustomTheme customTheme);
}
