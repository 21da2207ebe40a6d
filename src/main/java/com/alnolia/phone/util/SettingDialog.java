/*
 * Builds a themed settings dialog from one inflated layout and signals playback to pause while the
 * dialog is visible. SettingDialogBuilder collects texts, listeners, a choice list and custom
 * views, and create() wires them into the layout. Unused parts such as the title, the buttons or
 * the whole button area are hidden, and the content area is filled by the first matching option in
 * a fixed priority order. show() broadcasts PlayConstants.playAction with isPlay false after the
 * dialog appears, and onStop broadcasts it with isPlay true, so each display is bracketed by a
 * pause message and a resume message.
 */
package com.alnolia.phone.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alnolia.kkp.R;
import com.alnolia.phone.app.AppHolder;

import java.util.List;
import java.util.Map;

public class SettingDialog extends Dialog {
	/**
	 * When true, the positive button runs its listener but leaves the dialog open; the negative
	 * button always dismisses.
	 */
	private boolean keepOpen;
	@Override
	public void show(){
		super.show();
		// Sent after super.show, so the broadcast only goes out once the dialog is showing;
		// AppHolder's context must be non-null here.
		Intent intent = new Intent();
		intent.setAction(PlayConstants.playAction);
		intent.putExtra("isPlay", false);
		AppHolder.getInstance().getContext().sendBroadcast(intent);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// onStop runs when the dialog stops, including after dismiss or cancel, so every close
		// path sends the resume message.
		Intent intent = new Intent();
		intent.setAction(PlayConstants.playAction);
		intent.putExtra("isPlay", true);
		AppHolder.getInstance().getContext().sendBroadcast(intent);
	}
	

	public SettingDialog(Context context, int theme) {
		super(context, theme);

	}

	public static class SettingDialogBuilder {
		private Context context;
		private String title;
		private String message;
		private Spanned messageSpanned;
		private String positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private String negativeText;
		private DialogInterface.OnClickListener negativeListener;
		private View customView;
		private LayoutInflater inflater;
		/**
		 * Applied to the message text only, and only when a message is shown.
		 */
		private int gravity = Gravity.CENTER;
		/**
		 * Selects the dialog_container replacement in create(); it outranks fullScreen and
		 * customView but loses to a message.
		 */
		private boolean hasCustomView;
		private boolean fullScreen;
		private View contentView;
		/**
		 * Labels for the one-line list; itemData supplies the two-line list instead, each map
		 * keyed by first_line and second_line.
		 */
		private String[] items;
		private boolean twoLine;
		private List<Map<String, String>> itemData;
		/**
		 * Must be non-null whenever itemListener is set, since create() calls methods on it
		 * directly.
		 */
		private ListView listView;
		/**
		 * Position that is marked checked and scrolled to when the list is built.
		 */
		private int checkedItem;
		private DialogInterface.OnClickListener itemListener;

		private Drawable background;

		public SettingDialogBuilder(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			// defaultListener is already set here even though it is declared below, because field
			// initializers run before the constructor body. A button without its own listener
			// therefore just cancels the dialog.
			this.positiveListener = defaultListener;
			this.negativeListener = defaultListener;
		}

		private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel fires any cancel listener and then dismisses, so onStop still sends the
				// resume broadcast.
				dialog.cancel();
			}

		};

		public SettingDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * The resource overloads resolve the string at once from the builder's context.
		 */
		public SettingDialogBuilder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		public SettingDialogBuilder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public SettingDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public SettingDialogBuilder setCustomView(View v) {
			this.customView = v;
			return this;
		}


		public SettingDialogBuilder setPositiveButton(int positiveText,
				DialogInterface.OnClickListener listener) {
			this.positiveText = (String) context.getText(positiveText);
			// A null positive listener falls back to cancelling, so the positive button always has
			// a click handler.
			this.positiveListener = listener == null ? defaultListener
					: listener;
			return this;
		}

		public SettingDialogBuilder setPositiveButton(String positiveText,
				DialogInterface.OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener == null ? defaultListener
					: listener;
			return this;
		}

		public SettingDialogBuilder setNegativeButton(int negativeText,
				DialogInterface.OnClickListener listener) {
			this.negativeText = (String) context.getText(negativeText);
			// Unlike the positive button, null is kept here; create() then shows the negative
			// button with its text but attaches no click handler.
			this.negativeListener = listener;
			return this;
		}

		public SettingDialogBuilder setNegativeButton(String negativeText,
				DialogInterface.OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		public SettingDialog create() {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The Setting_Dialog style supplies the window theme, and the inflated layout is added
			// as content at full width and wrapped height.
			final SettingDialog dialog = new SettingDialog(context,
					R.style.Setting_Dialog);
			View layout = inflater.inflate(R.layout.setting_dialog, null);
			dialog.addContentView(layout, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// Without a title, the title row and its separator are hidden rather than left empty.
			if (title != null) {
				((TextView) layout.findViewById(R.id.title)).setText(title);
			} else {
				layout.findViewById(R.id.title_line).setVisibility(View.GONE);
				layout.findViewById(R.id.title_seperator).setVisibility(
						View.GONE);
			}
			if (positiveText != null) {
				((Button) layout.findViewById(R.id.positiveButton))
						.setText(positiveText);
				if (positiveListener != null) {
					((Button) layout.findViewById(R.id.positiveButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The listener runs while the dialog is still showing;
									// keepOpen then decides whether to close it.
									positiveListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
									if (!dialog.keepOpen) {
										dialog.dismiss();
									}
								}
							});
				}
			} else {
				layout.findViewById(R.id.positiveButton).setVisibility(
						View.GONE);
			}
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.negativeButton))
						.setText(negativeText);
				if (negativeListener != null) {
					((Button) layout.findViewById(R.id.negativeButton))
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
									// Negative clicks always dismiss after the listener, whatever
									// keepOpen holds.
									dialog.dismiss();
								}
							});
				}
			} else {
				layout.findViewById(R.id.negativeButton).setVisibility(
						View.GONE);
			}
			// With neither button text set, the whole button bar disappears.
			if (positiveText == null && negativeText == null) {
				layout.findViewById(R.id.dialog_button_area).setVisibility(
						View.GONE);
			}
			// The choice list is built only when an item listener exists; without one, items and
			// itemData are ignored.
			if (itemListener != null) {
				BaseAdapter adapter;
				if (twoLine) {
					adapter = new SimpleAdapter(context, itemData,
							R.layout.single_selection_list_item_two_line,
							new String[] { "first_line", "second_line" },
							new int[] { R.id.quality_title,
									R.id.quality_sub_title }) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							View view = super.getView(position, convertView,
									parent);
							// Ticks the checkbox of the row at the list's checked position each
							// time that row is bound, so the selection stays visible as rows
							// scroll into view.
							if (view != null
									&& listView.getCheckedItemPosition() == position) {
								CheckBox cb = (CheckBox) view
										.findViewById(R.id.quality_checkbox);
								cb.toggle();
							}
							return view;
						}
					};
				} else {
					adapter = new ArrayAdapter<String>(context,
							R.layout.single_selection_list_item,
							R.id.quality_title, items);
				}
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The item listener gets the dialog and the clicked position; the dialog
						// stays open unless the listener closes it.
						itemListener.onClick(dialog, position);

						if (twoLine) {
							// Clears the checkboxes only on rows currently attached to the list
							// and then ticks the clicked row; rows off screen are handled by
							// getView when they are bound again.
							for (int i = 0; i < parent.getChildCount(); i++) {
								CheckBox cb = (CheckBox) parent
										.getChildAt(i)
										.findViewById(R.id.quality_checkbox);
								cb.setChecked(false);
							}
							CheckBox cb = (CheckBox) v
									.findViewById(R.id.quality_checkbox);
							cb.toggle();
						}
					}

				});
				// Single-choice mode gives getCheckedItemPosition a value for getView and for the
				// initial setItemChecked.
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setItemChecked(checkedItem, true);
				listView.setSelection(checkedItem);
			}
			// Content priority: a message comes first (the plain string wins over the spanned
			// form), then hasCustomView filling dialog_container, then fullScreen, then customView
			// in the content area. Only the first match applies.
			if (message != null || messageSpanned != null) {
				((TextView) layout.findViewById(R.id.message)).setText(message == null ? messageSpanned
						: message);
				((TextView) layout.findViewById(R.id.message)).setGravity(gravity);
			} else if (hasCustomView) {
				((ViewGroup) layout.findViewById(R.id.dialog_container))
						.removeAllViews();
				((ViewGroup) layout.findViewById(R.id.dialog_container))
						.addView(customView, new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
				// The background is applied only in the hasCustomView branch.
				if (background != null) {
					layout.setBackgroundDrawable(background);
				}
			} else if (fullScreen) {
				// Full-screen mode also hides the buttons and the separator, and adds contentView
				// with its own layout params.
				layout.findViewById(R.id.dialog_button_area).setVisibility(
						View.GONE);
				layout.findViewById(R.id.line_seperator).setVisibility(
						View.GONE);
				((ViewGroup) layout.findViewById(R.id.content)).removeAllViews();
				((ViewGroup) layout.findViewById(R.id.content))
						.addView(contentView);
			} else if (customView != null) {
				((ViewGroup) layout.findViewById(R.id.content)).removeAllViews();
				((ViewGroup) layout.findViewById(R.id.content))
						.addView(customView, new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
			}
			return dialog;
		}

	}

}
