/*
 * Binds supervision codes read from IC cards over NFC, reusing the flow of
 * SupervisionCodeActivity. The scan button stays hidden and is shown only while its text is the
 * bind label. While the screen is in front, foreground dispatch routes tag intents to onNewIntent.
 * readCard turns the tag id into an upper-case hex string, stores it in AppData and passes it to
 * the parent's onActivityResult as a SCANCODE result.
 */
package com.example.textapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.classes.AppData;

/**
 * 读IC卡绑定监管码：与二维码绑定流程相同（验证、列表、删除、绑定），
 * 监管码取自贴近手机的IC卡卡号（NfcAdapter.EXTRA_ID 的十六进制大写）
 */
public class SupervisionICCodeActivity extends SupervisionCodeActivity {
	private NfcAdapter nfcAdapter;
	private PendingIntent nfcIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 读卡期间按钮隐藏，监管码数量够了显示为“绑定监管码”
		final Button bind = (Button) findViewById(R.id.bt_scancode);
		bind.setVisibility(View.GONE);
		bind.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				bind.setVisibility("绑定监管码".equals(s.toString()) ? View.VISIBLE : View.GONE);
			}
		});
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null) {
			Toast.makeText(getApplicationContext(), "本机不支持NFC，无法读取IC卡！", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), "请将IC卡贴近手机背面读取监管码", Toast.LENGTH_LONG).show();
			// FLAG_ACTIVITY_SINGLE_TOP makes a tag delivered to this activity arrive through
			// onNewIntent on the running instance instead of starting a new one.
			nfcIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 本页在前台时，IC卡由本页接收（onNewIntent）
		if (nfcAdapter != null) {
			// With null filters and tech lists, every discovered tag is delivered as
			// ACTION_TAG_DISCOVERED.
			nfcAdapter.enableForegroundDispatch(this, nfcIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		if (nfcAdapter != null) {
			// Dispatch is switched off before leaving the foreground and switched on again in
			// onResume.
			nfcAdapter.disableForegroundDispatch(this);
		}
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readCard(intent);
	}

	// 卡号作为扫描结果交给与二维码相同的处理（查重、验证、加入列表）
	private void readCard(Intent intent) {
		if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			return;
		}
		// 监管码数量已够时不再读卡
		if ("绑定监管码".equals(((Button) findViewById(R.id.bt_scancode)).getText().toString())) {
			Toast.makeText(getApplicationContext(), "监管码数量已够，请绑定监管码", Toast.LENGTH_SHORT).show();
			return;
		}
		StringBuilder code = new StringBuilder();
		// Each id byte becomes two upper-case hex digits; masking with 0xFF stops a negative byte
		// from sign-extending, so byte -1 gives FF.
		for (byte b : intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)) {
			code.append(String.format("%02X", b & 0xFF));
		}
		((AppData) getApplication()).setSuperviseCode(code.toString());
		// The card number is placed in AppData first, where a scanned code would be, so the shared
		// result handling finds it there.
		onActivityResult(SCANCODE, RESULT_OK, intent);
	}
}
