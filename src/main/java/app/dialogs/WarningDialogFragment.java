/*
 * Shows a warning with a title and a message. When an exception is passed, it also shows a button
 * that mails a report about it. show passes a null error, and showWithException passes the real
 * one. showInternal then builds an exception report, puts it with the title into a SENDTO mail
 * intent and stores that intent in the arguments. onCreateDialog adds the report button only when
 * that intent is present.
 */
package app.dialogs;

import android.app.Activity;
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

public class WarningDialogFragment extends DialogFragment
{

	public static void show(final FragmentActivity activity,
							final String title,
							final String message)
	{
		showWithException(activity, title, message, null);
	}

	public static void showWithException(final FragmentActivity activity,
										 final String title,
										 final String message,
										 final Throwable error)
	{
		// withReport is derived from the error itself, so a report is attached exactly when the
		// error is non-null.
		showInternal(activity, title, message, error != null, error);
	}

	private static void showInternal(final FragmentActivity activity,
									 final String title,
									 final String message,
									 final boolean withReport,
									 final Throwable error)
	{
		final Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("message", message);

		if (withReport || (error != null))
		{
			final String report = ReportHelper.buildExceptionReport(activity, error);
			final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@reports.example"));
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, report);
			arguments.putParcelable("intent", intent);
		}
		final WarningDialogFragment dialog = new WarningDialogFragment();
		dialog.setArguments(arguments);
		dialog.show(activity.getSupportFragmentManager(), "WarningDialogFragment");
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Activity activity = getActivity();

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});

		// The intent is absent for plain warnings, so getParcelable returns null and the dialog
		// keeps only its OK button.
		final Intent intent = getArguments().getParcelable("intent");
		if (intent != null)
		{
			builder.setNeutralButton(R.string.report_error, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					startActivity(Intent.createChooser(intent, getString(R.string.report_choosing)));
					// Reporting finishes the hosting activity after the chooser is launched, so it
					// also closes the screen that showed the warning; OK leaves that screen open.
					activity.finish();
				}
			});
		}

		return builder.create();
	}
}
