/*
 * Attribute tables in the form of Android styleable resources. Each int[] lists three attribute
 * resource ids, and the constants prefixed with that array's name are the indexes 0 to 2 into it.
 * They are meant for reading values from a TypedArray obtained with that array. All values are
 * fixed literals, so reordering an array changes which attribute each index refers to.
 */
package com.telvitec.rube;

public final class StyleableIds {
    public static final class Styleable {
        public static final int DragSortListView_drag_handle_id = 0x0;
        public static final int DragSortListView_float_background_color = 0x1;
        public static final int DragSortListView_remove_enabled = 0x2;
        public static final int LoadingImageView_circleCrop = 0x0;
        public static final int LoadingImageView_imageAspectRatio = 0x1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x2;
        public static final int SignInButton_buttonSize = 0x0;
        public static final int SignInButton_colorScheme = 0x1;
        public static final int SignInButton_scopeUris = 0x2;
        public static final int[] DragSortListView = {0x7f040003, 0x7f040004, 0x7f040007};
        public static final int[] LoadingImageView = {0x7f040001, 0x7f040005, 0x7f040006};
        public static final int[] SignInButton = {0x7f040000, 0x7f040002, 0x7f040008};
    }
}
