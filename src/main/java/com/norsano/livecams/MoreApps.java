/*
 * Fetches a list of other apps from a remote JSON endpoint on a background thread, caches it in
 * the static ordered map `items`, and shows it in an AlertDialog as one clickable row per app. An
 * app with exactly one install link opens that link directly. An app with several links instead
 * swaps the main list for a hidden per-app table of store rows, which `addShopRow` builds. Icons
 * download on one thread per app and are posted back to the UI thread. In exit mode the dialog
 * buttons record whether to show it again and then kill the process. `appExit` skips the dialog
 * when that preference is false, and no dialog appears unless `isActive` is true.
 */
package com.norsano.livecams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norsano.utils.Net;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreApps {

	/**
	 * Shop codes double as view ids of store rows, and the store-row click handler switches on
	 * `v.getId()` to pick a URL, so each code must stay distinct and match a case there.
	 */
	private static final int SHOP_GOOGLE_PLAY = 1;
	private static final int SHOP_AMAZON_APPSTORE = 2;
	private static final int SHOP_DIRECT_DOWNLOAD = 3;
	private static final int SHOP_APPLE_APPSTORE = 4;
	private static final int SHOP_WINDOWS_STORE = 5;
	/**
	 * `isShow` defaults to true when it has never been written, so the dialog appears on the first
	 * exit.
	 */
	private static final String PREF_KEY = "MoreApps";
	private static final String KEY_IS_SHOW = "isShow";
	/**
	 * Set by each `showDialog` call and read later by `createDialog` when it chooses buttons;
	 * being static, the latest call wins.
	 */
	private static boolean isExit = false;
	private static final String TAG = "___MoreApps";
	/**
	 * Package-private gate that is never set in this class; while it is false, fetched data is
	 * still cached but no dialog is created.
	 */
	static boolean isActive = false;
	/**
	 * Main list of app rows from the most recent `createDialog`; the icon loaders, the row clicks
	 * and the positive button all work on this shared reference.
	 */
	private static TableLayout tableLayout;

	/**
	 * Insertion order keeps the server's order. A repeated id replaces the earlier entry in its
	 * original position. The map is cleared on cancel or on the non-exit dismiss, which forces a
	 * fresh fetch next time.
	 */
	public static Map<Integer, MoreApp> items = new LinkedHashMap<Integer, MoreApp>();

	public static void appExit(final Activity mContext) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY,
				Context.MODE_PRIVATE);
		// False only after the user picked the never-remind button in exit mode.
		boolean isShow = pref.getBoolean(KEY_IS_SHOW, true);
		if (!isShow) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
			return;
		}
		// Exit mode: the dialog's buttons end the process instead of just closing.
		showDialog(mContext, true);
	}

	public static void showDialog(final Activity mContext, final boolean exit) {
		isExit = exit;
		// An empty cache triggers a network fetch; otherwise the cached list is shown at once.
		if (items.size() == 0) {

			// The network call must stay off the UI thread; building the dialog is posted back
			// through `runOnUiThread`.
			new Thread() {
				public void run() {
					try {
						String sUrl = "https://api.moreapps.example/more-apps.php?app_uid=lcv&os_uid=android";
						sUrl += "&appVersionCode=" + MainActivity.versionCode;
						// The version name is URL-encoded because it may contain characters such
						// as spaces, while the version code is numeric.
						sUrl += "&appVersionName=" + Net.urlEncode(MainActivity.versionName);
						sUrl += "&appSKU=null";
						String result = Net.getHttpContent(sUrl, Net.Encoding.NONE);
						// A parse failure part-way through keeps the items already put in the map,
						// and the dialog is still posted below, possibly with no rows.
						try {
							JSONObject json = new JSONObject(result);
							JSONArray jsonArray = json.getJSONArray("items");
							if (jsonArray != null) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonItem = jsonArray.getJSONObject(i);

									MoreApp item = new MoreApp();
									// `id`, `name`, `icon` and `os_uid` are read with
									// `getInt`/`getString`, which throw when a key is missing and
									// abandon the rest of the array; install keys are optional and
									// stay null when absent.
									item.id = jsonItem.getInt("id");
									item.name = jsonItem.getString("name");
									item.icon = jsonItem.getString("icon");
									item.os = jsonItem.getString("os_uid");
									if (jsonItem.has("install_google_play"))
										item.install_google_play = jsonItem.getString("install_google_play");

									if (jsonItem.has("install_amazon_appstore"))
										item.install_amazon_appstore = jsonItem.getString("install_amazon_appstore");

									if (jsonItem.has("install_direct"))
										item.install_direct = jsonItem.getString("install_direct");

									if (jsonItem.has("install_apple_appstore"))
										item.install_apple_appstore = jsonItem.getString("install_apple_appstore");

									if (jsonItem.has("install_windows_store"))
										item.install_windows_store = jsonItem.getString("install_windows_store");

									items.put(item.id, item);
								}
							}
						} catch (Exception ex) {
							Log.e(TAG, "Exception", ex);
						}
					} catch (Exception ex) {
						Log.e(TAG, "Exception", ex);
					}
					// Runs after both success and failure, so the dialog opens from whatever ended
					// up in `items`.
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							if (isActive)
								createDialog(mContext);
						}
					});
				}
			}.start();

		} else {
			if (isActive)
				createDialog(mContext);
		}

	}

	/**
	 * Counts install links that are non-null and non-empty; for example, an item with a store link
	 * and a direct link gives 2, so `createDialog` builds a store table for it.
	 */
	public static int linksCount(MoreApp item) {
		int res = 0;
		if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0)
			res++;
		if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0)
			res++;
		if (item.install_direct != null && item.install_direct.length() > 0)
			res++;
		if (item.install_google_play != null && item.install_google_play.length() > 0)
			res++;
		if (item.install_windows_store != null && item.install_windows_store.length() > 0)
			res++;
		return res;
	}

	/**
	 * `item.tableLayout` must already exist. The row's id is set to the shop code, and its
	 * progress bar is hidden because the icon is a bundled resource rather than a download.
	 */
	public static void addShopRow(MoreApp item, Context mContext, int shop) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout rowShop = (LinearLayout) inflater.inflate(R.layout.more_apps_row, null);
		rowShop.setClickable(true);
		rowShop.setFocusable(true);
		TextView nameView = rowShop.findViewById(R.id.appName);
		TextView osView = rowShop.findViewById(R.id.appOS);
		nameView.setText(item.name);
		ImageView imageView = rowShop.findViewById(R.id.imageViewPreview);
		imageView.setVisibility(View.VISIBLE);
		ProgressBar prBar = rowShop.findViewById(R.id.ImageProgressIcon);
		rowShop.setId(shop);
		if (shop == SHOP_GOOGLE_PLAY) {
			osView.setText("Google Play");
			imageView.setImageResource(R.mipmap.shop_googleplay);
		}
		if (shop == SHOP_AMAZON_APPSTORE) {
			osView.setText("Amazon AppStore");
			imageView.setImageResource(R.mipmap.shop_amazon_appstore);
		}
		if (shop == SHOP_DIRECT_DOWNLOAD) {
			osView.setText(mContext.getResources().getString(R.string.more_apps_direct_download) + " (*.apk)");
			imageView.setImageResource(R.mipmap.shop_direct_download);
		}
		if (shop == SHOP_APPLE_APPSTORE) {
			osView.setText("Apple AppStore");
			imageView.setImageResource(R.mipmap.shop_apple_appstore);
		}
		if (shop == SHOP_WINDOWS_STORE) {
			osView.setText("Windows Store");
			imageView.setImageResource(R.mipmap.shop_windows_store);
		}

		prBar.setVisibility(View.GONE);

		rowShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The parent is `item.tableLayout`, whose id `createDialog` set to `item.id`, so
				// the table id finds the item and the row id picks the store.
				TableLayout table = (TableLayout) v.getParent();
				MoreApp item = items.get(table.getId());
				if (item != null) {
					String url = "";
					switch (v.getId()) {
					case SHOP_GOOGLE_PLAY:
						url = item.install_google_play;
						break;
					case SHOP_AMAZON_APPSTORE:
						url = item.install_amazon_appstore;
						break;
					case SHOP_DIRECT_DOWNLOAD:
						url = item.install_direct;
						break;
					case SHOP_APPLE_APPSTORE:
						url = item.install_apple_appstore;
						break;
					case SHOP_WINDOWS_STORE:
						url = item.install_windows_store;
						break;
					}
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		});
		// Appends in call order, so the store rows appear in the order `createDialog` calls this
		// method.
		item.tableLayout.addView(rowShop);
	}

	public static void createDialog(final Activity mContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.more_apps_title);

		// Exit mode: the positive button keeps the dialog enabled for the next exit, while the
		// negative button stores false so the next `appExit` quits silently.
		if (isExit) {
			builder.setPositiveButton(R.string.more_apps_exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean(KEY_IS_SHOW, true);
					// `commit` writes synchronously, so the value is stored before the process is
					// killed.
					editor.commit();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
				}
			});

			builder.setNegativeButton(R.string.more_apps_never_remind, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean(KEY_IS_SHOW, false);
					editor.commit();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(1);
				}
			});

		} else {
			// The listener is empty here; the real positive-button behaviour is attached in the
			// `OnShowListener` below so that a click does not auto-dismiss the dialog.
			builder.setPositiveButton(R.string.more_apps_exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}

		// Back or outside-touch cancel clears the cache, so the next `showDialog` fetches again.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				items.clear();
			}
		});

		LinearLayout contentLinearLayout = new LinearLayout(mContext);

		contentLinearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		contentLinearLayout.setLayoutParams(layoutParams);
		contentLinearLayout.setPadding(0, 30, 0, 0);

		final ScrollView scrollView = new ScrollView(mContext);
		scrollView.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		contentLinearLayout.addView(scrollView);

		LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		scrollView.addView(linearLayout);

		// A fresh main table for each dialog replaces the static reference that earlier icon
		// loaders also read.
		tableLayout = new TableLayout(mContext);

		// One-based position used to detect the last row; for 3 items the third row sees `count ==
		// 3`.
		int count = 1;
		for (Integer key : items.keySet()) {

			final MoreApp item = items.get(key);
			if (item == null)
				break;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.more_apps_row, null);
			row.setClickable(true);
			row.setFocusable(true);
			// The row id equals `item.id`, so the click handler can look the item up in `items`.
			row.setId(item.id);

			// Store tables are added to `linearLayout` during the loop and the main table only
			// after it, so store tables sit above the list; at most one is made visible while the
			// list is hidden.
			if (linksCount(item) > 1) {
				item.tableLayout = new TableLayout(mContext);
				item.tableLayout.setVisibility(View.GONE);
				item.tableLayout.setId(item.id);
				if (item.install_google_play != null && item.install_google_play.length() > 0)
					addShopRow(item, mContext, SHOP_GOOGLE_PLAY);

				if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0)
					addShopRow(item, mContext, SHOP_AMAZON_APPSTORE);

				if (item.install_direct != null && item.install_direct.length() > 0)
					addShopRow(item, mContext, SHOP_DIRECT_DOWNLOAD);

				if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0)
					addShopRow(item, mContext, SHOP_APPLE_APPSTORE);

				if (item.install_windows_store != null && item.install_windows_store.length() > 0)
					addShopRow(item, mContext, SHOP_WINDOWS_STORE);

				linearLayout.addView(item.tableLayout);
			}

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With exactly one link the URL opens directly; otherwise this item's store
					// table is shown and the main list hidden.
					MoreApp item = items.get(v.getId());
					if (item != null) {
						if (linksCount(item) == 1) {
							String url = "";
							// The check order differs from `addShopRow`'s, but when `linksCount`
							// is 1 only one branch can match.
							if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0)
								url = item.install_amazon_appstore;
							else if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0)
								url = item.install_apple_appstore;
							else if (item.install_direct != null && item.install_direct.length() > 0)
								url = item.install_direct;
							else if (item.install_google_play != null && item.install_google_play.length() > 0)
								url = item.install_google_play;
							else if (item.install_windows_store != null && item.install_windows_store.length() > 0)
								url = item.install_windows_store;
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} else {
							if (item != null) {
								if (item.tableLayout != null)
									item.tableLayout.setVisibility(View.VISIBLE);
							}
							if (tableLayout != null) {
								tableLayout.setVisibility(View.GONE);
							}
						}
					}

				}

			});

			TextView nameView = row.findViewById(R.id.appName);
			nameView.setText(item.name);
			TextView osView = row.findViewById(R.id.appOS);
			// Any other `os` value leaves the label text from the layout.
			if (item.os != null && item.os.equals("android")) {
				osView.setText(mContext.getResources().getString(R.string.more_apps_for) + " Android");
			}
			if (item.os != null && item.os.equals("ios")) {
				osView.setText(mContext.getResources().getString(R.string.more_apps_for) + " iPhone / iPad (iOS)");
			}
			if (item.os != null && item.os.equals("wp")) {
				osView.setText(mContext.getResources().getString(R.string.more_apps_for) + " Windows Phone / Windows");
			}

			// Each item gets its own icon thread. The result is matched to a row by id in the
			// static `tableLayout`; a null image leaves that row's progress bar showing.
			new Thread() {
				public void run() {
					final int id = item.id;
					final Drawable result = LoadImageFromWebOperations(item.icon);
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							if (result != null) {
								for (int i = 0; i < tableLayout.getChildCount(); i++) {
									LinearLayout row = (LinearLayout) tableLayout.getChildAt(i);
									if (row.getId() == id) {
										ImageView imageView = row.findViewById(R.id.imageViewPreview);
										imageView.setImageDrawable(result);
										imageView.setVisibility(View.VISIBLE);
										ProgressBar prBar = row.findViewById(R.id.ImageProgressIcon);
										prBar.setVisibility(View.GONE);
										break;
									}
								}
							}
						}
					});
				}
			}.start();

			// Hides the divider under the last row.
			if (count == items.size()) {
				View lineView = row.findViewById(R.id.bottomLine);
				lineView.setVisibility(View.GONE);
			}

			tableLayout.addView(row);
			count++;
		}

		tableLayout.setBackgroundColor(Color.TRANSPARENT);
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		linearLayout.setBackgroundColor(Color.TRANSPARENT);
		contentLinearLayout.setBackgroundColor(Color.TRANSPARENT);

		linearLayout.addView(tableLayout);

		builder.setView(contentLinearLayout);

		final AlertDialog dialog = builder.create();

		// In non-exit mode the positive button toggles. When the list is hidden, it brings the
		// list back and hides every store table. Otherwise it stores true, clears the cache and
		// dismisses.
		if (!isExit) {

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialogInterface) {

					// `getButton` is only usable once the dialog is shown, which is why this is
					// done in `onShow`.
					Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (tableLayout != null && tableLayout.getVisibility() == View.GONE) {
								tableLayout.setVisibility(View.VISIBLE);
								for (Integer key : items.keySet()) {
									final MoreApp item = items.get(key);
									if (item != null && item.tableLayout != null) {
										item.tableLayout.setVisibility(View.GONE);
									}
								}
							} else {
								// SAVE
								SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = pref.edit();
								editor.putBoolean(KEY_IS_SHOW, true);
								editor.commit();

								items.clear();
								dialog.dismiss();
							}
						}
					});
				}
			});
		}
		dialog.show();
	}

	/**
	 * `URL.getContent` yields an input stream for image content, which is decoded into a Drawable;
	 * any exception is logged and gives null, and callers treat null as "keep the placeholder".
	 */
	private static Drawable LoadImageFromWebOperations(String url) {
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			Drawable d = Drawable.createFromStream(is, "src name");
			is.close();
			return d;
		} catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
			return null;
		}
	}

}
