/*
 * Lets the user report either a user or a room. It lists the report reasons, turns the checked
 * rows into a bitmask and hands it to ReportLogic, which answers through the ReportListener
 * callbacks below. Those callbacks switch screens, fill in the terms text or show confirm dialogs.
 * onCreate takes a MainTabLogic from LogicManager by the id in the intent and resets the app when
 * there is none. At most one confirm dialog is kept in m_dialog. The back key and the toolbar home
 * button both go to ReportLogic.goBack.
 */
package com.veldevo.welvorix.android.task.main.report;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;


import app.base.AppBaseActivity;
import ui.report.ReportAdapter;
import ui.report.ReportItemClickListener;
import app.friend.invite.dialog.FileDataManager;
import app.ui.common.LinkTouchMethod;
import app.ui.common.SpanClickListener;
import app.callback.ReportListener;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.ReportHandler;
import app.welvorix.callback.ReportResponseHandler;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.ReportLogic;

import java.util.ArrayList;
import java.util.List;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class ReportActivity
	extends AppBaseActivity
	implements ReportListener
{
	/**
	 * Order matters: the reason at index i becomes bit i of the report type built in the decision
	 * button handler, so spam is 1 and violence content is 8.
	 */
	public static final int[]	reportReasons	= {
		R.string.report_list_spam,
		R.string.report_list_nuisance,
		R.string.report_list_sexual_content,
		R.string.report_list_violence_content
	};

	public final ReportLogic	m_reportLogic	= new ReportLogic();
	public MainTabLogic			m_mainTabLogic	= null;
	public ReportAdapter		m_adapter		= null;
	/**
	 * The confirm dialog now on screen; while it is non-null every dialog callback returns without
	 * showing another, so each dialog's click handler and onPause set it back to null.
	 */
	public AlertDialog					m_dialog		= null;

	@Override
	public byte[] loadReportImage(long roomId) {
		CommonVariable var = CommonVariable.getInstance();
		FileDataManager fdm = var.fileStore;
		byte[] imageData = null;
		// the temporary image is stored under Revolve/ in a folder tree built from parts of the id
		String idText = FileDataManager.formatIdKey(roomId);
		// The segments are taken in the order 0-3, 6-9, 9-12, 3-6, so the formatted id needs at
		// least 12 characters.
		String path = "Revolve/" + idText.substring(0, 3) + "/" + idText.substring(6, 9) + "/"
				+ idText.substring(9, 12) + "/" + idText.substring(3, 6);
		try {
			byte[] data = fdm.readFile(path, "temp");
			// The temp copy is deleted only after a successful read; if readFile throws it stays,
			// and onDestroy deletes it again for rooms with a positive id.
			FileDataManager.deleteRevolveTemp(roomId);
			imageData = data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageData;
	}

	/**
	 * Also run by showReportScreen(REPORT) to rebuild the page after the terms page, so it
	 * replaces the layout, adapter and listeners each time and earlier checks are lost.
	 */
	public final void initViews() {
		setContentView(R.layout.activity_report);

		setupToolbarWithNavigation(this.getString(R.string.report_title));

		List<String> items = new ArrayList<String>();
		for (int id : reportReasons) {
			items.add(this.getString(id));
		}

		m_adapter = new ReportAdapter(this, 0, items);
		final ListView list = (ListView) this.findViewById(R.id.reportList);
		list.setAdapter(m_adapter);
		list.setOnItemClickListener(new ReportItemClickListener(this));

		final SparseArray<String> strings = new SparseArray<String>();
		// Group id 0 ties the link text to the span whose click calls ReportLogic.toggleScreen.
		strings.append(0, this.getString(R.string.report_explanation_here));
		SpanClickListener spanClickListener = new SpanClickListener() {
			@Override
			public void onSpanClicked(int groupId) {
				m_reportLogic.toggleScreen();
			}
		};
		final TextView tvExplanation = (TextView) this.findViewById(R.id.reportExplanation);
		int color = AppUtils.resolveThemeColor(this.getTheme(), R.attr.colorAccent);
		int whiteColor = ContextCompat.getColor(this.getApplicationContext(), R.color.white);
		int bgColor = ContextCompat.getColor(this.getApplicationContext(), R.color.normal_bg);
		tvExplanation.setText(AppUtils.createLinkText(tvExplanation.getText().toString(), strings, spanClickListener, color, whiteColor, bgColor, color));
		tvExplanation.setMovementMethod(new LinkTouchMethod());

		Button decisionButton = (Button) this.findViewById(R.id.decisionButton);
		decisionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//報告種類作成
				int reportType = 0;
				// Example: rows 0 and 2 checked gives 1 | 4 = 5; with nothing checked, 0 is passed
				// on.
				for (int i = 0; i < m_adapter.getCount(); i++) {
					if (m_adapter.getItemState(i)) {
						reportType |= (1 << i);
					}
				}
				m_reportLogic.setReportType(reportType);
				m_reportLogic.clickedOK();
			}
		});

		m_reportLogic.setListener(this);

		// The listener is set first; when reporting is not possible the no-data dialog is shown
		// and its button finishes the activity.
		if (m_reportLogic.isReportPossible() == false) {
			this.showReportFinish();
		}
	}

	@Override
	public void showReportScreen(ReportLogic.SCREEN_TYPE type) {
		switch (type) {
		case REPORT:
			this.initViews();
			break;

		case PRIVACY:
			// Swaps in the terms page and asks the logic to load its text; the results come back
			// through showReportMessage and showReportError.
			final int REPORT_ACTIVITY_LOGIN_TERMS_OF_USE = R.layout.activity_login_terms_of_use_and_privacy_policy;
			this.setContentView(REPORT_ACTIVITY_LOGIN_TERMS_OF_USE);
			this.setupToolbarWithNavigation(this.getString(R.string.login_terms_of_use));
			m_reportLogic.updateTermsOfUseAndPrivacyPolicy(new ReportHandler(m_reportLogic), new ReportResponseHandler(m_reportLogic));
			break;

		default:
			break;
		}
	}

	@Override
	public void showReportMessage(String message) {
		// The view is looked up on the calling thread; if the current layout lacks it, as on the
		// report page, nothing happens.
		final TextView tvMessage = (TextView) this.findViewById(R.id.textViewTermsOfUse);
		if (tvMessage == null) { return; }
		final String finalMessage = message;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty message counts as a failed load and shows the connection error dialog
				// instead of text.
				if (finalMessage.isEmpty()) {
					onReportCancel();
				} else {
					tvMessage.setText(finalMessage);
					ProgressBar progressBar = (ProgressBar) ReportActivity.this.findViewById(R.id.loadingBar2);
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	@Override
	public void showReportError(String message) {
		// Same as showReportMessage but for the privacy policy view and loadingBar1.
		final TextView tvMessage = (TextView) this.findViewById(R.id.textViewPrivacyPolicy);
		if (tvMessage == null) { return; }
		final String finalMessage = message;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (finalMessage.isEmpty()) {
					onReportCancel();
				} else {
					tvMessage.setText(finalMessage);
					ProgressBar progressBar = (ProgressBar) ReportActivity.this.findViewById(R.id.loadingBar1);
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	@Override
	public void onReportBack() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) { return; }
				// Shows the shared progress dialog; onReportRetry dismisses it, and every dialog
				// callback calls onReportRetry first so the spinner never stays behind a dialog.
				CommonVariable.getInstance().showProgressDialog(ReportActivity.this);
			}
		});
	}

	@Override
	public void onReportRetry() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonVariable.getInstance().dismissProgressDialog(ReportActivity.this);
			}
		});
	}

	@Override
	public void onReportCancel() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Already on the UI thread, so the nested runOnUiThread runs at once and the
				// spinner is gone before the dialog appears.
				onReportRetry();

				if (isFinishing()) { return; }
				if (m_dialog != null) { return; }
				CommonVariable var = CommonVariable.getInstance();
				m_dialog = var.showConfirmDialog(ReportActivity.this, R.string.connection_error_dialog_title,
						R.string.connection_error_dialog_message, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								m_dialog = null;

							}
						});
				m_dialog.show();
			}
		});
	}

	@Override
	public void onReportClose() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onReportRetry();

				if (isFinishing()) { return; }
				if (m_dialog != null) { return; }
				CommonVariable var = CommonVariable.getInstance();
				m_dialog = var.showConfirmDialog(ReportActivity.this, R.string.report_error_title, R.string.report_error_not_selected, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_dialog = null;
					}
				});
				m_dialog.show();
			}
		});
	}

	@Override
	public void onReportSent() {
		// Finishes at once with no confirmation.
		this.finish();
	}

	@Override
	public void onReportReset() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onReportRetry();

				if (isFinishing()) { return; }
				if (m_dialog != null) { return; }
				CommonVariable var = CommonVariable.getInstance();
				m_dialog = var.showConfirmDialog(ReportActivity.this, R.string.report_completed_title, R.string.report_completed_message, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						m_dialog = null;
						// Only after the user confirms the completed dialog does the logic go
						// back.
						m_reportLogic.goBack();
					}
				});

				m_dialog.show();
			}
		});
	}

	@Override
	public void showReportFinish() {
		// 報告できません
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onReportRetry();

				if (isFinishing()) { return; }
				if (m_dialog != null) { return; }
				CommonVariable var = CommonVariable.getInstance();
				m_dialog = var.showConfirmDialog(ReportActivity.this, R.string.report_error_title, R.string.report_error_no_data, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_dialog = null;

						ReportActivity.this.finish();
					}
				});
				m_dialog.show();
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down of back is handled and consumed, so the activity never closes by itself on
		// back; ReportLogic decides.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				m_reportLogic.goBack();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		// -1 means no id was passed; the logic is unregistered right after it is fetched, so it
		// can be taken only once.
		int logicId = intent.getIntExtra("main_tab_logic", -1);
		if (logicId != -1) {
			m_mainTabLogic = (MainTabLogic) LogicManager.instance.getLogic(logicId);
			LogicManager.instance.unregisterLogic(logicId);
		}
		if (m_mainTabLogic == null) {
			this.resetApplication();
			return;
		}

		// Exactly one target is set: the current user when present, otherwise the selected room,
		// with the other cleared to null.
		if (m_mainTabLogic.currentUser != null) {
			m_reportLogic.setReportedUser(m_mainTabLogic.currentUser);
			m_reportLogic.setReportedRoom(null);
		} else {
			m_reportLogic.setReportedRoom(m_mainTabLogic.selectedRoom);
			m_reportLogic.setReportedUser(null);
		}
		this.initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing m_dialog here lets a callback after resume show a new dialog.
		CommonVariable.getInstance().dismissProgressDialog(this);

		if (m_dialog != null) {
			m_dialog.dismiss();
			m_dialog = null;
		}
	}

	@Override
	public void onDestroy() {
		// A missing room gives -1, so only positive ids lead to deleting the temp image.
		long roomId = m_reportLogic.getReportedRoom() == null ? -1 : m_reportLogic.getReportedRoom().getId();
		if (roomId > 0) {
			FileDataManager.deleteRevolveTemp(roomId);
		}
		// Detaching the listener keeps later logic callbacks from reaching a destroyed activity.
		m_reportLogic.setListener(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow behaves like the back key.
		if (item.getItemId() == android.R.id.home) {
			m_reportLogic.goBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
