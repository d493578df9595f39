/*
 * Makes a TextView copy its text to the clipboard when tapped. findCopyView looks the view up
 * under rootView when one is given, or else in the activity, then casts it and wires the click
 * handler through setCopyOnClick. On each click the current text is copied and then confirmed with
 * a short toast.
 */
package app.audio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ubiris.twdcompass.R;

public class CopyTextHelper {
    public static TextView findCopyView(final Activity activity, View rootView, int viewId, int labelResId) {
        View view;
        if (rootView != null) {
            view = rootView.findViewById(viewId);
        } else {
            view = activity.findViewById(viewId);
        }
        // The id must name a TextView, or this cast throws ClassCastException.
        TextView textView = (TextView) view;
        setCopyOnClick(activity, textView, labelResId);
        return textView;
    }

    public static void setCopyOnClick(final Context context, final TextView textView, final int labelResId) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read when the view is clicked, so whatever the view shows at that
                // moment is what gets copied.
                copyText(textView.getText());
                // The toast shows the copied text through the clipboard_toast format string.
                Toast.makeText(context, context.getString(R.string.clipboard_toast, textView.getText()), Toast.LENGTH_SHORT).show();
            }

            // The clip label comes from labelResId.
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            private void copyText(CharSequence charSequence) {
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(context.getString(labelResId), charSequence));
            }
        });
    }
}
