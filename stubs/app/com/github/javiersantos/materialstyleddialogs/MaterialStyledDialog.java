/*
 * Setters that the wrapped material-dialogs builder understands pass through to it at once, while
 * the description, header resource and scroll flag wait in fields until show(), which builds the
 * custom view from them and then shows the dialog.
 */
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Stand-in for MaterialStyledDialogs (not served anywhere): its Builder hands on to
 * material-dialogs' MaterialDialog. Title, icon and positive button are the MaterialDialog's own;
 * the header picture and the description go in its custom view, the picture above the text,
 * wrapped in a scroll view when scrollable. The dialog shows without an animation.
 */
public final class MaterialStyledDialog {

    private MaterialStyledDialog() {
    }

    public static final class Builder {

        private final Context context;
        private final MaterialDialog.Builder builder;
        private CharSequence description;
        private int headerRes;
        private boolean scrollable;

        public Builder(Context context) {
            this.context = context;
            builder = new MaterialDialog.Builder(context);
        }

        public Builder setTitle(CharSequence title) {
            builder.title(title);
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            builder.positiveText(text);
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            builder.onPositive(callback);
            return this;
        }

        public Builder setIcon(Drawable icon) {
            builder.icon(icon);
            return this;
        }

        public Builder setIcon(int iconRes) {
            builder.iconRes(iconRes);
            return this;
        }

        public Builder setHeaderDrawable(int drawableRes) {
            headerRes = drawableRes;
            return this;
        }

        public Builder setScrollable(boolean scrollable) {
            this.scrollable = scrollable;
            return this;
        }

        /**
         * Accepted; the stand-in has no animation.
         */
        public Builder withDialogAnimation(boolean animate) {
            return this;
        }

        public MaterialDialog show() {
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            if (headerRes != 0) {
                ImageView header = new ImageView(context);
                header.setImageResource(headerRes);
                header.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int height = (int) (120 * context.getResources().getDisplayMetrics().density);
                content.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            }
            TextView descriptionView = new TextView(context);
            descriptionView.setText(description);
            content.addView(descriptionView);
            return builder.customView(content, scrollable).show();
        }
    }
}
