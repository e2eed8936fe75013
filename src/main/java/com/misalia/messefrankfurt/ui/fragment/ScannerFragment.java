/*
 * Turns each barcode decoded by the capture screen into one of three actions: add or merge a
 * contact, look up a ticket holder, or offer to open a link. handleDecode stores the raw result
 * and calls showResult, which first obtains READ_CONTACTS and then WRITE_CONTACTS; each grant
 * re-enters showResult until both are held. It then parses the code with ZXing and fills a footer
 * panel whose buttons lead to onOk, onCancel or a merge. rawResult is kept across recreation as
 * text, format name and raw bytes, and onResume replays it. parsedResult and a lazily built
 * ContactsManager are shared by the click handlers and the contact listener callbacks.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.ContactsManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.TicketContact;
import com.misalia.messefrankfurt.model.TicketContactRequest;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.SortUtils;

/**
 * 
 * Creates Scanner fragment that scans QR code and if succeeds
 * show dialog that prompts to save to the addressbook,
 * 
 * @see {@link ContactsManager}
 * 
 */
public class ScannerFragment extends CaptureFragment implements View.OnClickListener,
		ContactsManager.ContactChangesListener {

	/**
	 * Bundle keys under which onSaveInstanceState stores the serializable parts of rawResult and
	 * onCreate reads them back.
	 */
	private static final String KEY_RESULT_TEXT = "KEY_RESULT_TEXT";
	private static final String KEY_RESULT_FORMAT = "KEY_RESULT_FORMAT";
	private static final String KEY_RESULT_BYTES = "KEY_RESULT_BYTES";

	/**
	 * Set only in showResult(boolean), after both contact permissions are held; onOk and
	 * getAdressBookParsedResult read it.
	 */
	private ParsedResult parsedResult;
	/**
	 * The last decoded code. onCancel sets it to null, so a cancelled result is neither saved nor
	 * replayed on resume.
	 */
	private Result rawResult;

	/**
	 * Both permission requests use this one code, so onPermissionGranted cannot tell them apart
	 * and simply re-runs the whole check.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
	private ContactsManager mContactManager;

	private TextView mergeButton;
	private TextView cancelButton;
	private TextView newButton;

	private LinearLayout cancelBorder;

	private View buttonLayout;
	private TextView resultValue;
	private View footerLayout;
	private GridLayout mergeBorder;
	private TextView title;
	private LinearLayout okBorder;

	public static ScannerFragment newInstance() {
		ScannerFragment fragment = new ScannerFragment();
		return fragment;
	}

	public ScannerFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass inflates the capture layout, which must contain every view id looked up
		// below.
		View layout = super.onCreateView(inflater, container,
				savedInstanceState);

		footerLayout = layout.findViewById(R.id.footer_layout);
		resultValue = (TextView) layout.findViewById(R.id.result_value);
		newButton = (TextView) layout.findViewById(R.id.ok_button);
		cancelButton = (TextView) layout.findViewById(R.id.cancel_button);
		mergeButton = (TextView) layout.findViewById(R.id.merge_button);
		mergeBorder = (GridLayout) layout.findViewById(R.id.merge_border);
		cancelBorder = (LinearLayout) layout.findViewById(R.id.cancel_border);
		title = (TextView) layout.findViewById(R.id.duplicate_title);
		okBorder = (LinearLayout) layout.findViewById(R.id.ok_border);

		newButton.setOnClickListener(this);
		mergeButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The footer stays hidden until a result is shown through addResultToAddressbook or
		// showLinkResult.
		footerLayout.setVisibility(View.GONE);
		mergeButton.setVisibility(View.GONE);

		getPrimaryColor();
		int color = getHighlightColor();
		
		cancelButton.setTextColor(color);
		newButton.setTextColor(Color.WHITE);
		newButton.setBackgroundColor(color);
		cancelButton.setTextColor(color);
		mergeButton.setTextColor(color);

		mergeBorder.setBackgroundColor(color);
		cancelBorder.setBackgroundColor(color);
		okBorder.setBackgroundColor(color);
		
		title.setTextColor(Color.BLACK);

		// Starts in the same "add contact" state that showMergeOptions(false) produces.
		mergeBorder.setVisibility(View.GONE);
		mergeButton.setVisibility(View.GONE);
		title.setVisibility(View.VISIBLE);

		title.setText(getString(R.string.scanner_add_contact));
		newButton.setText(getString(R.string.scanner_add));

		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores only when the field is still empty. A missing or empty format name means no
		// result was saved, so nothing is rebuilt. For example, the saved name "QR_CODE" becomes
		// BarcodeFormat.QR_CODE, and the Result is rebuilt with no result points.
		if (savedInstanceState != null && rawResult == null) {
            // Re-initialize the rawResult field from a cleanly serializable representation
            String text = savedInstanceState.getString(KEY_RESULT_TEXT, null);
            String formatString = savedInstanceState.getString(KEY_RESULT_FORMAT);
            if (!TextUtils.isEmpty(formatString)) {
                byte[] rawBytes = savedInstanceState.getByteArray(KEY_RESULT_BYTES);
                try {
                    BarcodeFormat format = BarcodeFormat.valueOf(formatString);
                    rawResult = new Result(text, rawBytes, null, format);
                } catch (IllegalArgumentException iae) {
                    // unknown format name, ignore
                    iae.printStackTrace();
                }
            }
        }
	}

	@Override
	public void onResume() {

		super.onResume();

		// The tutorial text is set only on the first resume. The flag is stored before the sheet
		// is shown, so the sheet appears once even if it is closed without reading.
		String infoText = null;
		SettingsManager settings = MesseFrankfurtApp
				.getSettingsManager(getActivity());
		boolean scannerTip = settings
				.getBooleanValue("tutorial_scanner");
		if (!scannerTip) {
			infoText = getString(R.string.tutorial_scanner);
			settings.storeBooleanValue("tutorial_scanner",
					true);
		}
		if (!TextUtils.isEmpty(infoText)) {
			Bundle bundle = new Bundle();
			bundle.putString("tutorial_text", infoText);
			bundle.putInt("tutorial_back_color", getPrimaryColor());
			bundle.putInt("tutorial_text_color", getPrimaryForeColor());
			TutorialBottomSheetFragment dialog = TutorialBottomSheetFragment.newInstance();
			dialog.setArguments(bundle);
			dialog.show(getChildFragmentManager(),
					"tutorial_dialog_fragment");
		}

		// Replays a restored or pending result. Passing true keeps the replay from navigating to
		// the login screen again.
		if (rawResult != null) {
			showResult(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
            if (rawResult != null) {
                // Since rawResult's underlying representation is not serializable, do so only using
                // values that are.
                outState.putString(KEY_RESULT_TEXT, rawResult.getText());
                outState.putString(KEY_RESULT_FORMAT, rawResult.getBarcodeFormat().toString());
                outState.putByteArray(KEY_RESULT_BYTES, rawResult.getRawBytes());
            } else {
                // A null format marks "no result", which onCreate checks before rebuilding
                // anything.
                outState.putString(KEY_RESULT_FORMAT, null);
            }
        }
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		// Only the decoded Result is used; the preview bitmap and scale factor are not needed for
		// parsing.
		showResult(rawResult);
	}

	/**
	 * A null result hides the footer by calling showLinkResult with nulls.
	 */
	private void showResult(Result result) {
		this.rawResult = result;
		if (result != null) {
			showResult(false);
		} else {
			showLinkResult(null, null);
		}
	}

	/**
	 * Checks READ_CONTACTS, then WRITE_CONTACTS, and asks for at most one per call. The grant
	 * callback calls back here with false, so the second permission is asked for only after the
	 * first is granted. Once both are held, the code is classified in fixed order: a ticket number
	 * wins over a contact card, which wins over an http link.
	 */
	private void showResult(boolean onResume) {
		if (!checkPermission(Manifest.permission.READ_CONTACTS,
				MY_PERMISSIONS_REQUEST_READ_CONTACTS)) {

			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
		} else if (!checkPermission(Manifest.permission.WRITE_CONTACTS, MY_PERMISSIONS_REQUEST_READ_CONTACTS)) {
			requestPermissions(new String[] { Manifest.permission.WRITE_CONTACTS }, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
		} else {

			parsedResult = ResultParser.parseResult(rawResult);
			String scanresult = parsedResult.toString();

			AddressBookParsedResult addressResult = getContactManager()
					.getParsedAddress(parsedResult);

			String ticketNumber = getContactManager()
					.getParsedTicketNumber(scanresult);

			
			if (!TextUtils.isEmpty(ticketNumber)) {
				if (isLoggedIn()) {
					loadTicketContact(ticketNumber);
				} else {
					// When the result is replayed from onResume, the login screen is not opened
					// again. The result stays pending until the user is logged in.
					if (!onResume) {
						showMyAccount();
					}
				}
			} else if (addressResult != null) {
				addResultToAddressbook(addressResult);
			} else if (SortUtils.startsWithNormalized("http", scanresult)) {

				showLinkResult(getString(R.string.scanner_open_url),
						scanresult);

			} else {
				// Neither a ticket, a contact nor a link: the user is told, and decoding restarts
				// so scanning can continue.
				Toast.makeText(getActivity(),
						R.string.scanner_unsupported_code, Toast.LENGTH_SHORT)
						.show();
				restartPreviewAndDecode();
			}
		}
	}

	@Override
	protected void onPermissionGranted(int requestCode) {
		
		// The request code is ignored; re-running showResult either asks for the next permission
		// or processes the result.
		showResult(false);
	}

	@Override
	protected void onPermissionDenied(int requestCode) {
		// Dismissing the denial dialog cancels the pending result through showDialog's handlers,
		// which restarts scanning.
		showDialog(R.string.permission_denied_title, R.string.scanner_allow_contact_permissions);
	}

	// Shows a message dialog; closing it cancels the current result
    private void showDialog(final int title, final int message) {
    	// Runs on the UI thread so it can also be called from the ticket lookup callback. A title
    	// of 0 means the dialog has no title. Both the OK button and dismissal call cancel(), so
    	// closing the dialog any way discards the result and resumes scanning.
    	getActivity().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (title != 0) {
                  builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int i) {
                      dialog.dismiss();
                      cancel();
                  }
                } );
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  public void onDismiss(DialogInterface dialog) {
                	  cancel();
                  }
                } );
                builder.show();
    		}
    	});
    }

	/**
	 * Builds the footer text from the first name only, prefixed by the title when present.
	 * maybeAppend skips empty values and separates the rest with newlines, giving the order name,
	 * phones, emails, organisation.
	 */
	private String buildAddressBookText(AddressBookParsedResult result) {
		StringBuilder contents = new StringBuilder();

		String[] entryNames = result.getNames();
		String addName = null;
		if (entryNames != null && entryNames.length > 0
				&& entryNames[0] != null) {
			addName = entryNames[0];

			String addTitle = result.getTitle();
			if (addTitle != null && addTitle.length() > 0) {
				AddressBookParsedResult.maybeAppend(addTitle + " " + addName, contents);
			} else {
				AddressBookParsedResult.maybeAppend(addName, contents);
			}
		}

		AddressBookParsedResult.maybeAppend(result.getPhoneNumbers(), contents);

		AddressBookParsedResult.maybeAppend(result.getEmails(), contents);

		String org = result.getOrg();
		AddressBookParsedResult.maybeAppend(org, contents);

		return contents.toString();
	}

	private void loadTicketContact(String ticketId) {
		
		// If the application object is unavailable, no lookup is made and the footer stays as it
		// was.
		MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(getActivity());

		if (app != null) {
			SettingsManager settingsManager = app.getSettingsManager();
			// The request carries the UI language and the stored account credentials.
			TicketContactRequest request = new TicketContactRequest(
					getString(R.string.lang), settingsManager.getStringValue(
							"myacount_user"),
					settingsManager.getStringValue("myacount_pwd"));
			DataSyncManager dataSyncManager = app.getDataSyncManager();

			DataSyncManager.DataSyncCallback<TicketContact> callback = new DataSyncManager.DataSyncCallback<TicketContact>() {
				@Override
				protected void onFinish(TicketContact contact,
						com.misalia.messefrankfurt.model.Error error) {
					// The response may arrive after the fragment has been detached, in which case
					// it is dropped.
					if (getActivity() == null) {
						return;
					}
					if (contact != null) {
						// The ticket contact is converted into the same address type a scanned
						// card yields, so both paths share addResultToAddressbook.
						final AddressBookParsedResult result = getContactManager()
								.getParsedAddress(contact);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addResultToAddressbook(result);	
							}
						});
						
						
					} else {
						// The ticket-not-found dialog cancels the result when it is closed.
						showDialog(0, R.string.scanner_ticket_not_found);
					}
				}
			};
			dataSyncManager.loadTicketContact(ticketId, request, callback );
			
		}
	}

	private void showMyAccount() {
		// Opens the login screen with a scanner-specific subtitle passed through the arguments.
		MyAccountFragment fragment = MyAccountFragment.newInstance();
		fragment.setFragmentType(3);

		Bundle bundle = new Bundle();
		bundle.putString("login_subtitle",
				getString(R.string.scanner_login_subtitle));
		fragment.setArguments(bundle);
		showFragment(fragment);
	}

	/**
	 * Returns false when the application or its settings manager is missing, as well as when the
	 * stored flag is unset.
	 */
	private boolean isLoggedIn() {
		MesseFrankfurtApp app = getFairApp();
		SettingsManager settingsmanager = null;
		if (app != null) {
			settingsmanager = app.getSettingsManager();
		}
		if (settingsmanager != null) {
			boolean loggedIn = settingsmanager
					.getBooleanValue("myacount_loggedin");
			return loggedIn;
		}

		return false;
	}

	private void showLinkResult(String linkTitle, String value) {

		// With either value null the footer and its title are hidden; this is the reset path used
		// by showResult(null). Otherwise the OK button is relabelled to open the URL, which onOk
		// does.
		if (linkTitle == null || value == null) {
			footerLayout.setVisibility(View.GONE);
			mergeBorder.setVisibility(View.GONE);
			mergeButton.setVisibility(View.GONE);
			title.setVisibility(View.GONE);

		} else {
			footerLayout.setVisibility(View.VISIBLE);

			resultValue.setText(value);

			title.setText(linkTitle);
			newButton.setText(getString(R.string.scanner_open_url));

		}
	}

	/**
	 * Shows the contact text in the "add" state, then asks ContactsManager to find a matching
	 * address book entry. showMergeOptions, part of the listener interface this fragment
	 * implements, is what switches the footer to the merge layout.
	 */
	private void addResultToAddressbook(AddressBookParsedResult addressResult) {

		if (addressResult != null) {
			String contents = buildAddressBookText(addressResult);

			footerLayout.setVisibility(View.VISIBLE);
			resultValue.setText(contents);
			showMergeOptions(false);
			getContactManager().getContactFromAdressbook(
					addressResult);

		}
	}

	/**
	 * Clears the result and hides the footer, resets the buttons, then resumes decoding.
	 */
	private void onCancel() {
		showResult(null);
		showMergeOptions(false);
		restartPreviewAndDecode();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_button:
			onOk();
			break;

		case R.id.cancel_button:
			onCancel();
			break;

		case R.id.merge_button:

			// The merge button passes true and the OK button passes false, which selects merging
			// or creating a new entry.
			getContactManager().newOrMergeContact(true);

			break;

		default:
			break;
		}
	}

	/**
	 * Does nothing if no result has been parsed. The code is parsed again, so a contact card is
	 * saved through ContactsManager. Otherwise an http link is tracked and opened in a browser,
	 * but only if some activity can handle the view intent.
	 */
	private void onOk() {
		if (parsedResult != null) {
			AddressBookParsedResult addressResult = getContactManager()
					.getParsedAddress(parsedResult);

			if (addressResult != null) {
				getContactManager().newOrMergeContact(false);
			} else {// it is not a contact
					// check is it link and track
				String scanresult = parsedResult.toString();
				if (scanresult != null && scanresult.startsWith("http")) {
					trackScannerAction(scanresult);
					Intent browse = new Intent(Intent.ACTION_VIEW,
							Uri.parse(scanresult));
					if (MesseFrankfurtApp.isIntentAvailable(getActivity(),
							browse)) {
						startActivity(browse);
					}

				}
			}
		}

	}

	private void trackScannerAction(String link) {
		// The category and id are fixed values passed to trackAction along with the opened link.
		String category = "scanner_url";
		String id = "25";
		trackAction(category, id, link);

	}

	/**
	 * Created on first use with the current activity and this fragment as listener, so the first
	 * call must happen while the fragment is attached.
	 */
	private ContactsManager getContactManager() {

		if (mContactManager == null) {
			mContactManager = new ContactsManager(getActivity(), this);
		}
		return mContactManager;
	}

	@Override
	public AddressBookParsedResult getAdressBookParsedResult() {
		// Listener callback that derives the contact from the current parsedResult, on each call.
		return getContactManager().getParsedAddress(parsedResult);
	}

	@Override
	public void showMergeOptions(Boolean merge) {

		// True shows the merge button and the "contact exists" title and relabels OK to create a
		// new contact. False restores the "add contact" labels.
		if (merge) {
			mergeBorder.setVisibility(View.VISIBLE);
			mergeButton.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);

			title.setText(getString(R.string.scanner_contact_exists));
			newButton.setText(getString(R.string.scanner_new_contact));

		} else {
			mergeBorder.setVisibility(View.GONE);
			mergeButton.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);

			title.setText(getString(R.string.scanner_add_contact));
			newButton.setText(getString(R.string.scanner_add));

		}

	}

	@Override
	public void cancel() {

		// Listener entry point with the same effect as the cancel button.
		onCancel();
	}

	@Override
	public String getTitle(MainActivity activity) {
		FairConfiguration config = activity.getFairConfiguration();
		// Without a fair configuration there is no title, and null is returned.
		if (config!=null) {
			return config.getTitle("scanner");
		}
		return null;
	}

}
