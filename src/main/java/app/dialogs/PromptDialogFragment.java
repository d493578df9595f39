/*
 * Shows a confirmation prompt that a boolean preference can suppress for good. OK or cancel goes
 * to a target fragment or, when there is none, to an activity that implements ResultListener.
 * showForResult and show both go through showInternal, which checks the preference first: if it is
 * already true, no dialog appears and skippedResultCode is delivered instead. Otherwise the
 * arguments are stored, and onCreateDialog sets neverShowKey, neverShowBox, hasNeverShow and
 * prefs. The OK and cancel paths use these fields to write the tick-box state back before they
 * report.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ubiris.twdcompass.R;

import app.ui.Settings;

public class PromptDialogFragment extends DialogFragment
{
	/** Allow for things besides fragments to get results */
	public interface ResultListener
	{
		void onResult(final int requestCode, final int resultCode);
	}

	private String neverShowKey;
	private CheckBox neverShowBox;

	/**
	 * True only when both a tick-box label and a preference key were given; only then is the box
	 * shown and its state saved.
	 */
	private boolean hasNeverShow;

	private void onCancelPressed(DialogInterface dialog, int id)
	{
		deliverCancel();
	}

	/**
	 * When the box is shown, OK stores its ticked state, so an unticked OK writes false. Without
	 * the box, a forever prompt that has a key stores true, so that prompt is skipped from then
	 * on.
	 */
	private void onOkPressed(boolean forever, Activity activity, DialogInterface dialog, int id)
	{
		if (hasNeverShow)
		{
			prefs.edit().putBoolean(neverShowKey, neverShowBox.isChecked()).apply();
		}
		else if (forever && neverShowKey != null)
		{
			prefs.edit().putBoolean(neverShowKey, true).apply();
		}
		// A target fragment takes priority over the activity; if there is neither a target nor a
		// ResultListener activity, the OK reaches no one.
		if (getTargetFragment() != null)
		{
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
		}
		else if (activity instanceof ResultListener)
		{
			((ResultListener)activity).onResult(getTargetRequestCode(), Activity.RESULT_OK);
		}
	}

	/**
	 * Used when the prompt is skipped; resultCode here is the caller's skippedResultCode.
	 */
	private static void deliverResult(Fragment targetFragment, int targetRequestCode, int resultCode, FragmentActivity activity)
	{
		if (targetFragment != null)
		{
			targetFragment.onActivityResult(targetRequestCode, resultCode, new Intent());
		}
		else if (activity instanceof ResultListener)
		{
			((ResultListener)activity).onResult(targetRequestCode, resultCode);
		}
	}

	/**
	 * Reached from both the Cancel button and onCancel. The tick-box state is saved before the
	 * activity check, so the opt-out is kept even when the fragment has already lost its activity.
	 */
	private void deliverCancel()
	{
		if (hasNeverShow)
		{
			prefs.edit().putBoolean(neverShowKey, neverShowBox.isChecked()).apply();
		}

		final FragmentActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}

		if (getTargetFragment() != null)
		{
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
		}
		else if (activity instanceof ResultListener)
		{
			((ResultListener)activity).onResult(getTargetRequestCode(), Activity.RESULT_CANCELED);
		}
	}


	public static void showForResult(final FragmentActivity activity,
									 final Fragment fromFragment,
									 final int fromRequestCode,
									 final String title,
									 final String message,
									 final String neverShowText,
									 final String neverShowPrefKey,
									 final int skippedResultCode)
	{
		showInternal(activity,
				fromFragment,
				fromRequestCode,
				title,
				message,
				neverShowText,
				neverShowPrefKey,
				skippedResultCode,
				false);
	}

	private static void showInternal(final FragmentActivity activity,
									 final Fragment fromFragment,
									 final int fromRequestCode,
									 final String title,
									 final String message,
									 final String neverShowText,
									 final String neverShowPrefKey,
									 final int skippedResultCode,
									 final boolean forever)
	{
		// Skip path. show() passes Activity.RESULT_CANCELED, so a suppressed prompt reports that.
		// runOnUiThread runs at once when already on the UI thread and posts otherwise.
		if ((neverShowPrefKey != null) && Settings.getPrefs(activity)
				.getBoolean(neverShowPrefKey, false))
		{
			activity.runOnUiThread(() -> deliverResult(fromFragment, fromRequestCode, skippedResultCode, activity));
			return;
		}

		final Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("message", message);
		arguments.putString("neverShowText", neverShowText);
		arguments.putString("neverShowPrefKey", neverShowPrefKey);
		// The forever flag is stored under "once", and onCreateDialog reads the same key back;
		// when the flag is true, the dialog has no Cancel button.
		arguments.putBoolean("once", forever);
		final PromptDialogFragment dialog = new PromptDialogFragment();
		dialog.setArguments(arguments);
		dialog.setTargetFragment(fromFragment, fromRequestCode);
		dialog.show(activity.getSupportFragmentManager(), "PromptDialogFragment");
	}

	/** Shows the prompt without a target fragment; results go to the activity if it is a ResultListener. */
	public static void show(final FragmentActivity activity,
							final String title,
							final String message,
							final String neverShowText,
							final String neverShowPrefKey)
	{
		showForResult(activity, null, -1, title, message, neverShowText, neverShowPrefKey, Activity.RESULT_CANCELED);
	}

	private SharedPreferences prefs;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final String title = getArguments().getString("title");
		final String message = getArguments().getString("message");
		final String neverShowText = getArguments().getString("neverShowText");
		final boolean forever = getArguments().getBoolean("once");

		neverShowKey = getArguments().getString("neverShowPrefKey");
		hasNeverShow = (neverShowText != null) && (neverShowKey != null);

		final FragmentActivity activity = getActivity();

		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.checkbox, null);
		neverShowBox = layout.findViewById(R.id.checkbox);

		// prefs is assigned only here, so onOkPressed and deliverCancel depend on onCreateDialog
		// having run, which it has by the time a button or a cancel can fire.
		prefs = Settings.getPrefs(activity);

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		if (hasNeverShow)
		{
			neverShowBox.setText(neverShowText);
			builder.setView(layout);
		}
		// A forever prompt offers only OK, but the dialog stays cancelable, so Back or an outside
		// touch still reaches onCancel.
		if (!forever)
		{
			builder.setNegativeButton(android.R.string.cancel, this::onCancelPressed);
		}
		builder.setPositiveButton(android.R.string.ok, (dialog, id) -> onOkPressed(forever, activity, dialog, id));

		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// A cancel by Back or an outside touch gets the same preference write and RESULT_CANCELED
		// as the Cancel button.
		deliverCancel();
	}
}
