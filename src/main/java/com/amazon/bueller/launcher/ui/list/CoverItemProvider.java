package com.amazon.bueller.launcher.ui.list;

/**
 * The data behind one carousel cover.
 *
 * @param <T> the type of the item shown
 */
public interface CoverItemProvider<T> {
}
