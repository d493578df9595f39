/*
 * Shows an error dialog that can pass a prepared crash report to a mail app. show() builds the
 * report text from the error string and puts it, with the title as subject, into a SENDTO mail
 * intent. It stores that intent in the fragment arguments, so the intent survives re-creation.
 * onCreateDialog reads it back and fires it through a chooser when the user taps the report
 * button.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ubiris.twdcompass.R;

import app.audio.ReportHelper;

public class CrashReportDialogFragment extends DialogFragment
{
	public static void show(final FragmentActivity activity,
							final String title,
							final String message,
							final String error)
	{
		final Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("message", message);

		// The report is built once, when show() is called, and only the finished intent is kept in
		// the arguments, not the raw error string.
		final String report = ReportHelper.buildReport(activity, error);
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@reports.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, report);
		arguments.putParcelable("intent", intent);

		final CrashReportDialogFragment dialog = new CrashReportDialogFragment();
		dialog.setArguments(arguments);
		dialog.show(activity.getSupportFragmentManager(), "CrashReportDialogFragment");
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final FragmentActivity activity = getActivity();
		final Intent intent = getArguments().getParcelable("intent");

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(R.string.report_error, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// createChooser lets the user pick among all apps that handle the mailto
						// intent.
						startActivity(Intent.createChooser(intent, getString(R.string.report_choosing)));
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});

		return builder.create();
	}
}
