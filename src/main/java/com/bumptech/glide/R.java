package com.bumptech.glide;

/** Glide's generated resource class, as androidx/fragment/R.java is for the fragment library. */
public final class R {
    private R() {
    }

    public static final class id {
        public static int glide_custom_view_target_tag = 2131296360;

        private id() {
        }
    }
}
