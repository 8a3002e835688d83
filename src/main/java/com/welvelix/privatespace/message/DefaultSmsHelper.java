/*
 * Decides whether the companion messaging package "com.welvelix.message" can serve a feature and,
 * when it can't, shows one of three tip dialogs. ensureMyMessageReady reads the version code
 * cached on PsApplication and queries the package manager through queryMyMessageVersionCode when
 * nothing usable is cached. It combines that code with isDefaultSmsApp to throw one of three
 * MessageManager exceptions. showDefaultSmsTipIfNeeded turns each exception into a tip via
 * showMyMessageTip, while checkMyMessage only logs it. The set-default dialog's OK button calls
 * setAsDefaultSms, which asks the system to make the package the default SMS app; before KitKat
 * every check simply passes.
 */
package com.welvelix.privatespace.message;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.PsApplication;
import com.welvelix.privatespacefree.R;

public class DefaultSmsHelper {
    private static final Logger logger = new Logger(DefaultSmsHelper.class.getSimpleName());

	/**
	 * Shows the tip for a code: 8 asks to install, 9 to upgrade and 10 to set the package as
	 * default SMS app, and any other code shows nothing. Each dialog gets its own fragment tag,
	 * and featureName is passed through to personalise its message.
	 */
	static void showMyMessageTip(FragmentActivity activity, int tipType, String featureName) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		switch (tipType) {
		case 8:
			InstallMyMessageDialog installDialog = InstallMyMessageDialog.newInstance(featureName);
			installDialog.show(fragmentManager, "DIALOG_TAG_INSTALL_MY_MESSAGE_TIP");
			break;

        case 9:
            final UpgradeMyMessageDialog upgradeDialog = UpgradeMyMessageDialog.newInstance(featureName);
            upgradeDialog.show(fragmentManager, "DIALOG_TAG_UPGRADE_MY_MESSAGE_TIP");
            break;

		case 10:
			SetDefaultSmsDialog setDefaultDialog = SetDefaultSmsDialog.newInstance(featureName);
            setDefaultDialog.show(fragmentManager,
					"DIALOG_TAG_SET_MY_MESSAGE_DEFAULT_TIP");
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the system to make the companion package the default SMS app, with the user's answer
	 * going to the activity under requestCode. Returns false only when no activity handles the
	 * change-default intent; before KitKat nothing is launched and true is returned.
	 */
	public static boolean requestDefaultSms(Activity activity, int requestCode) {
		boolean appInstalled = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, "com.welvelix.message");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivityForResult(intent, requestCode);
			} catch (ActivityNotFoundException anfe) {
				appInstalled = false;
			}
		}

		return appInstalled;
	}

	/**
	 * Returns true or throws, and never returns false. The version code comes from PsApplication's
	 * cached mode, so the package manager is queried only when that mode is STATE_NONE or
	 * STATE_FAILED, or when no application instance exists.
	 */
	public static boolean ensureMyMessageReady(Context context) throws MessageManager.NotDefaultSmsAppException, MessageManager.MyMessageNotInstalledException,
			MessageManager.MyMessageOutdatedException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int mymessageVersionCode = PsApplication.STATE_NONE;
			PsApplication application = PsApplication.getInstance();
			if (application != null) {
				mymessageVersionCode = application.getMode();
			}
			if (mymessageVersionCode == PsApplication.STATE_NONE || mymessageVersionCode == PsApplication.STATE_FAILED) {
				mymessageVersionCode = queryMyMessageVersionCode(context);
			}
			// A query that itself failed is retried once; a second failure leaves STATE_FAILED,
			// which falls to MyMessageNotInstalledException below when the package isn't the
			// default.
			if (mymessageVersionCode == PsApplication.STATE_FAILED) {
				mymessageVersionCode = queryMyMessageVersionCode(context);
			}
			// If not default, a known version code throws NotDefaultSmsAppException. STATE_UNKNOWN,
			// STATE_FAILED or STATE_NONE (absent) throws MyMessageNotInstalledException instead.
			if (!isDefaultSmsApp(context)) {
				if (mymessageVersionCode != PsApplication.STATE_UNKNOWN && mymessageVersionCode != PsApplication.STATE_FAILED && mymessageVersionCode != PsApplication.STATE_NONE) {
					if (mymessageVersionCode > 0 && mymessageVersionCode < 1) {
						throw new MessageManager.MyMessageOutdatedException("mymessage need to be upgraded");
					}
					throw new MessageManager.NotDefaultSmsAppException("mymessage not set as default sms");
				}
				throw new MessageManager.MyMessageNotInstalledException("mymessage not installled");
			}
			if (mymessageVersionCode > 0 && mymessageVersionCode < 1) {
				throw new MessageManager.MyMessageOutdatedException("mymessage need to be upgraded");
			}
		}
		return true;
	}

	/**
	 * Returns true when MyMessage is ready, otherwise shows the matching tip dialog.
	 */
	public static boolean showDefaultSmsTipIfNeeded(FragmentActivity activity, String featureName) {
		// Starts false so that any caught exception returns false after its tip is shown; each
		// exception type maps to exactly one tip code.
		boolean ready = false;
		try {
			ready = ensureMyMessageReady(activity);
		} catch (MessageManager.NotDefaultSmsAppException e) {
			showMyMessageTip(activity, 10, featureName);
		} catch (MessageManager.MyMessageNotInstalledException e) {
			showMyMessageTip(activity, 8, featureName);
		} catch (MessageManager.MyMessageOutdatedException e) {
			showMyMessageTip(activity, 9, featureName);
		}

		return ready;
	}

	/**
	 * Same result and side effects as showDefaultSmsTipIfNeeded.
	 */
	public static boolean ensureDefaultSmsApp(FragmentActivity activity, String featureName) {
		return showDefaultSmsTipIfNeeded(activity, featureName);
	}

	/**
	 * Reads the package's version code and caches it on PsApplication via setMode. A missing
	 * package returns STATE_NONE but caches STATE_UNKNOWN, and any exception returns STATE_FAILED
	 * without touching the cache. Both STATE_NONE and STATE_FAILED count as not installed in
	 * ensureMyMessageReady when the package isn't the default SMS app.
	 */
	public static int queryMyMessageVersionCode(Context context) {
		PsApplication application = PsApplication.getInstance();
        int code = PsApplication.STATE_NONE;
		try {
			PackageInfo myMessagePkgInfo = CommonUtils.getPackageInfo(context, "com.welvelix.message");
			if (myMessagePkgInfo == null) {
                if (application != null) {
                    application.setMode(PsApplication.STATE_UNKNOWN);
                }
			} else {
				code = myMessagePkgInfo.versionCode;
                if (application != null) {
                    application.setMode(code);
                }
			}
		} catch (Exception e) {
			code = PsApplication.STATE_FAILED;
		}

		return code;
	}

	/**
	 * Same check as showDefaultSmsTipIfNeeded without any UI: a failure's exception message is
	 * only logged at debug level and false is returned, so only a Context is needed.
	 */
	public static boolean checkMyMessage(Context context) {
		boolean ready = false;
		try {
			ready = ensureMyMessageReady(context);
		} catch (MessageManager.NotDefaultSmsAppException e) {
            logger.debug(e.getMessage());
		} catch (MessageManager.MyMessageNotInstalledException e) {
            logger.debug(e.getMessage());
		} catch (MessageManager.MyMessageOutdatedException e) {
            logger.debug(e.getMessage());
		}

		return ready;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isDefaultSmsApp(Context context) {
		boolean isDefault = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
			if (defaultSmsPackage != null && defaultSmsPackage.equals("com.welvelix.message")) {
                // do nothing
			} else {
				isDefault = false;
			}
		}
		return isDefault;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean setAsDefaultSms(Context context) {
		boolean appInstalled = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, "com.welvelix.message");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				appInstalled = false;
			}
		}

		return appInstalled;
	}

	/**
	 * Shown for NotDefaultSmsAppException: OK hands off to the system change-default screen, and
	 * the negative button only closes the dialog.
	 */
	public static class SetDefaultSmsDialog extends DialogFragment {
		public static SetDefaultSmsDialog newInstance(String featureName) {
			SetDefaultSmsDialog dialog = new SetDefaultSmsDialog();
			Bundle args = new Bundle();
			args.putString("feature", featureName);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The feature name picks the message: null or empty gives the generic text, otherwise
			// the name is formatted into the for_x string.
			String featureName = getArguments().getString("feature");
			String message;
			if (TextUtils.isEmpty(featureName)) {
				message = getString(R.string.dialog_content_mymessage_set_default_sms);
			} else {
				message = getString(R.string.dialog_content_mymessage_set_default_sms_for_x, featureName);
			}
			return new DialogBuilder(getActivity())
					.setTitle(R.string.dialog_title_mymessage_set_default_sms).setMessage(message)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							DefaultSmsHelper.setAsDefaultSms(getActivity());
						}
					}).setNegativeButton(R.string.btn_set_later, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
		}
	}

	/**
	 * Shown for MyMessageOutdatedException: OK only records the dismissal of the tip through
	 * AppSettings, and the negative button only closes the dialog.
	 */
	public static class UpgradeMyMessageDialog extends DialogFragment {
		public static UpgradeMyMessageDialog newInstance(String featureName) {
			UpgradeMyMessageDialog dialog = new UpgradeMyMessageDialog();
			Bundle args = new Bundle();
			args.putString("feature", featureName);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String featureName = getArguments().getString("feature");
			String message;
			if (TextUtils.isEmpty(featureName)) {
				message = getString(R.string.dialog_content_mymessage_to_upgrade);
			} else {
				message = getString(R.string.dialog_content_mymessage_to_upgrade_for_x, featureName);
			}
			return new DialogBuilder(getActivity())
					.setTitle(R.string.dialog_title_mymessage_to_upgrade).setMessage(message)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppSettings.getInstance(getActivity()).markMyMessageTipDismissed();
						}
					}).setNegativeButton(R.string.btn_upgrade_later, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
		}
	}

	/**
	 * Shown for MyMessageNotInstalledException: its buttons work as in UpgradeMyMessageDialog, so
	 * OK records the dismissal and the negative one only closes.
	 */
	public static class InstallMyMessageDialog extends DialogFragment {
		public static InstallMyMessageDialog newInstance(String featureName) {
			InstallMyMessageDialog dialog = new InstallMyMessageDialog();
			Bundle args = new Bundle();
			args.putString("feature", featureName);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String featureName = getArguments().getString("feature");
			String message;
			if (TextUtils.isEmpty(featureName)) {
				message = getString(R.string.dialog_content_mymessage_not_installed);
			} else {
				message = getString(R.string.dialog_content_mymessage_not_installed_for_x, featureName);
			}
			return new DialogBuilder(getActivity())
					.setTitle(R.string.dialog_title_mymessage_not_installed).setMessage(message)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppSettings.getInstance(getActivity()).markMyMessageTipDismissed();
						}
					}).setNegativeButton(R.string.btn_install_later, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
		}
	}
}
