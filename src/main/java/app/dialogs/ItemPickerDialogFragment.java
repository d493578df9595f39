/*
 * Lets the user pick one entry from a list of strings and reports the chosen index to a target
 * fragment through onActivityResult, using the caller's request code. The current choice lives in
 * selectedIndex: radio taps update it, onSaveInstanceState keeps it across re-creation, and OK
 * sends it as EXTRA_POSITION. The Cancel button and a cancel by Back or an outside touch both send
 * RESULT_CANCELED with an empty intent.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ItemPickerDialogFragment extends DialogFragment
{

	/**
	 * Concatenating a Class uses its toString(), so the key reads "class
	 * app.dialogs.ItemPickerDialogFragment.EXTRA_POSITION". Receivers should read the extra
	 * through this constant rather than a typed literal.
	 */
	public static final String EXTRA_POSITION = ItemPickerDialogFragment.class + ".EXTRA_POSITION";

	private int selectedIndex = 0;

	public static void show(FragmentManager fm, Fragment target, int requestCode, String title, String[] items, int preset)
	{
		final Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putStringArray("items", items);
		arguments.putInt("preset", preset);
		final ItemPickerDialogFragment dialog = new ItemPickerDialogFragment();
		dialog.setArguments(arguments);
		dialog.setTargetFragment(target, requestCode);
		dialog.show(fm, "ItemPickerDialogFragment");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final String[] items = getArguments().getStringArray("items");
		// The preset counts only at first; a rebuild, such as on rotation, keeps the user's pick.
		selectedIndex = savedInstanceState != null ? savedInstanceState.getInt("selected") : getArguments().getInt("preset");
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(getArguments().getString("title"));
		builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// A tap only remembers the index and reports nothing until OK. For example, with
				// preset 2, tapping 0, then 3, then OK sends EXTRA_POSITION 3; tapping and then
				// cancelling sends RESULT_CANCELED.
				selectedIndex = which;
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				final Intent intent = new Intent();
				intent.putExtra(EXTRA_POSITION, selectedIndex);
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
			}
		});

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreateDialog reads this value back in place of the preset, so after tapping index 3
		// and rotating, the dialog reopens with 3 still checked.
		outState.putInt("selected", selectedIndex);
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
	}
}
