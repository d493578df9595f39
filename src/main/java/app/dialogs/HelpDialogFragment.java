/*
 * Builds the about dialog from the about layout. It fills in a subtitle formatted from a fixed
 * timestamp, HTML credits with tappable links and an app title from ReportHelper. It adds buttons
 * to open the test sign-up page and to close. The inflated content is wrapped in a ScrollView so
 * that long credits stay reachable on small screens.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ubiris.twdcompass.R;

import app.audio.ReportHelper;

import java.text.DateFormat;
import java.util.Date;

public class HelpDialogFragment extends DialogFragment
{

	public static void show(FragmentManager fm)
	{
		final Bundle bundle = new Bundle();
		final HelpDialogFragment dialog = new HelpDialogFragment();
		dialog.setArguments(bundle);
		dialog.show(fm, "HelpDialogFragment");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_about, null);
		TextView date = view.findViewById(R.id.subtitle);
		// The millisecond value is fixed in code, so the shown text varies only with the device
		// locale and time zone, never with the current time.
		date.setText(DateFormat.getDateTimeInstance()
				.format(new Date(1698069810288L)));

		TextView credits = view.findViewById(R.id.credits);
		// From API 24 the fromHtml overload that takes a mode flag is used; older releases only
		// have the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			credits.setText(Html.fromHtml(getString(R.string.credits), Html.FROM_HTML_MODE_LEGACY));
		}
		else
		{
			credits.setText(Html.fromHtml(getString(R.string.credits)));
		}
		// Without LinkMovementMethod, links in the HTML credits would be drawn but would not
		// respond to taps.
		credits.setMovementMethod(LinkMovementMethod.getInstance());

		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.addView(view);
		builder.setTitle(ReportHelper.getAppTitle(getActivity()));
		builder.setView(scrollView);
		builder.setNeutralButton(R.string.join_test, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The URL is read from a string resource and opened by whichever app handles
				// ACTION_VIEW for it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.join_test_url))));
			}
		});
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});

		return builder.create();
	}
}
