/*
 * Stand-in for the camera QR code scanner (cn.hugo.android.scanner.CaptureActivity). There is no
 * camera here: the code is read with zxing from a picture file instead.
 *
 * Intent extra (in):  "image_path" (String, EXTRA_IMAGE_PATH): path of a picture (PNG, JPEG...)
 *                     that holds the QR code (or a bar code).
 * Results (out), as DevConnectFragment.onActivityResult reads them:
 *   - code read (from the picture, or typed and OK pressed):
 *       result code 0 (RESULT_CANCELED), extra "core_result" = the code's text;
 *   - OK pressed with the field empty (the user wants to type the serial number on the serial
 *       page): result code -1 (RESULT_OK), extra "core_edit" = true;
 *   - back pressed: result code 0 with no data.
 * With no picture, or one that holds no readable code, it shows a plain screen (layout core):
 * a prompt (R.id.message), a text field for the code (R.id.edt_serial) and an OK button
 * (R.id.btn_ok).
 */
package cn.hugo.android.scanner;

import java.util.EnumMap;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mobile.xmfamily.R;

public class CaptureActivity extends Activity implements View.OnClickListener {
	/** 图片文件路径 */
	public static final String EXTRA_IMAGE_PATH = "image_path";
	/** 读到的文字 */
	public static final String EXTRA_RESULT = "core_result";
	/** 要求手动输入序列号 */
	public static final String EXTRA_EDIT = "core_edit";

	private EditText mCodeEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
		if (path != null) {
			String text = decodeFile(path);
			if (text != null) {
				onResult(text);
				return;
			}
		}
		setContentView(R.layout.core);
		((TextView) findViewById(R.id.message)).setText(path == null ? R.string.code_tip
				: R.string.msg_camera_framework_bug);
		mCodeEt = (EditText) findViewById(R.id.edt_serial);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			String text = mCodeEt.getText().toString().trim();
			if (text.length() > 0) {
				onResult(text);
			} else {
				Intent data = new Intent();
				data.putExtra(EXTRA_EDIT, true);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	private void onResult(String text) {
		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT, text);
		setResult(RESULT_CANCELED, data);
		finish();
	}

	/**
	 * 识别图片中的二维码 (或条形码), 读不出时为 null。
	 */
	public static String decodeFile(String path) {
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp == null) {
			return null;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		bmp.recycle();

		LuminanceSource source = new RGBLuminanceSource(w, h, pixels);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(hints);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
