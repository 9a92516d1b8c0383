/*
 * Walks the mobile-proxy payment screen through its steps. Setup makes BillingServer treat cid 17
 * as a proxy channel and inits the SDK with it. open pays and builds the MobileProxyActivity that
 * pay started, and the helpers find visible buttons and images, click by label and read the QR
 * code an image shows. The steps are an install QR, an order QR carrying a random code, and
 * verification against the server, with every exit reported to the listener once. Unlike the
 * PayTestHelper lookups, these skip views that are not shown, because each step hides the other
 * steps' buttons.
 */
package me.gall.totalpay.android;

import static me.gall.totalpay.android.PayTestHelper.app;
import static me.gall.totalpay.android.PayTestHelper.drain;
import static me.gall.totalpay.android.PayTestHelper.init;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import billing.BillingServer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileProxyTest {
	private final PayTestHelper.Recorder listener = new PayTestHelper.Recorder();
	private ActivityController<MobileProxyActivity> proxy;

	@Before
	public void proxyChannel() throws Exception {
		// the channel check turns mobile proxy billing on
		BillingServer.mobileProxyChannel("17");
		init("17");
	}

	/** Pays as the game does, builds the proxy screen pay opened and waits for its random code. */
	private Activity open(int price) throws Exception {
		TotalPayManager.pay(price, "宝剑", null, "all", null, null, listener);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(MobileProxyActivity.class.getName(), intent.getComponent().getClassName());
		// setup takes the Activity through create, start and resume, and the drain then lets the
		// random-code request finish and post its result.
		proxy = Robolectric.buildActivity(MobileProxyActivity.class, intent).setup();
		drain();
		return proxy.get();
	}

	private static void shown(View v, List<View> found) {
		// Only visible Buttons and ImageViews are collected, depth first in layout order. Hidden
		// groups are still walked, but their children fail isShown and are left out.
		if (v.isShown() && (v instanceof Button || v instanceof ImageView))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				shown(((ViewGroup) v).getChildAt(k), found);
	}

	/** The texts of the buttons shown (the close button has none). */
	private static List<String> buttons(View root) {
		List<View> found = new ArrayList<View>();
		shown(root, found);
		List<String> texts = new ArrayList<String>();
		for (View v : found)
			if (v instanceof Button)
				texts.add(((Button) v).getText().toString());
		return texts;
	}

	private static void press(View root, String text) {
		List<View> found = new ArrayList<View>();
		shown(root, found);
		for (View v : found)
			if (v instanceof Button && ((Button) v).getText().toString().equals(text))
				v.performClick();
		// Every visible button whose text matches exactly is clicked, and then the main looper
		// runs what the clicks posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the QR code shown says, as a scanner reads it. */
	private static String qr(View root) throws Exception {
		List<View> found = new ArrayList<View>();
		shown(root, found);
		for (View v : found) {
			if (!(v instanceof ImageView) || !(((ImageView) v).getDrawable() instanceof BitmapDrawable))
				continue;
			Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
			int[] px = new int[b.getWidth() * b.getHeight()];
			b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
			// Fully transparent pixels read as 0, which has a luminance of 0 and would binarize as
			// dark. Painting them light gray keeps the background light.
			for (int k = 0; k < px.length; k++)
				if (px[k] == 0)
					px[k] = 0xffe8e8e8; // the screen behind the transparent pixels
			try {
				// The UTF-8 hint lets the decoder read non-ASCII text in the order JSON. An image
				// with no QR code throws NotFoundException and the next image is tried; null means
				// none could be decoded.
				return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(),
						b.getHeight(), px))), Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
			} catch (com.google.zxing.NotFoundException notAQrCode) {
			}
		}
		return null;
	}

	@Test
	public void aProxyClientPaysTheOrderOfTheCodeShown() throws Exception {
		Activity screen = open(300);
		View root = screen.getWindow().getDecorView();
		press(root, "使用手机代付");
		String installer = qr(root);
		// The first step's code holds the installer link. The second step, reached with the
		// install button, shows the order as JSON with price, cid and randomCode.
		assertTrue(installer, installer.startsWith("https://") && installer.endsWith("/totalpay-android-mobile-proxy-test.apk"));
		press(root, "已安装");
		JSONObject order = new JSONObject(qr(root));
		assertEquals(300, order.getInt("price"));
		assertEquals("17", order.getString("cid"));
		String code = order.getString("randomCode");

		press(root, "验证支付");
		drain();
		// Verifying an unpaid order swaps in the retry and verify-again buttons, listed after the
		// close button's empty text, and tells the listener nothing.
		assertEquals(Arrays.asList("", "重新支付", "再次验证"), buttons(root));
		assertTrue(listener.calls.isEmpty());

		// the proxy client makes its order with the code, and the order gets paid
		BillingManager bm = BillingManager.getInstance(app());
		// The order is made the way the proxy client makes it, carrying the same random code, and
		// is then marked paid so that verifying again finds it paid.
		bm.createBillingRequest(bm.createRequestJson(300, "17", "宝剑", null, null).put("randomCode", code), code);
		BillingServer.markPaid(code);
		press(root, "再次验证");
		drain();
		proxy.pause().stop().destroy();
		// onComplete with the price has arrived by the time the screen is destroyed.
		assertEquals(Arrays.asList("onComplete 300"), listener.calls);
	}

	/** Step 3 shown before the random code is in waits for it behind a progress dialog, off the UI thread. */
	@Test
	public void stepThreeWaitsForTheCodeWithoutBlockingTheScreen() throws Exception {
		// the SDK's task thread is busy, so the random code request waits behind this task
		CountDownLatch busy = new CountDownLatch(1);
		// The 15-second bound frees the SDK's thread even if the test fails before counting down.
		UtilLegacy.executeTask(() -> {
			try {
				busy.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		TotalPayManager.pay(100, "宝剑", null, "all", null, null, listener);
		// There is no drain here, so the random code is still queued when the install button is
		// pressed.
		proxy = Robolectric.buildActivity(MobileProxyActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
		View root = proxy.get().getWindow().getDecorView();
		press(root, "使用手机代付");
		long start = System.currentTimeMillis();
		press(root, "已安装");
		// The press returns within 2 s and a progress dialog is showing, so the screen does not
		// wait on the code.
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		busy.countDown();
		drain();
		assertTrue(new JSONObject(qr(root)).getString("randomCode").length() > 0);
		// Once the blocking task ends and the queue drains, the code appears in the QR and the
		// dialog closes.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void stepsFollowTheButtonsAndCloseOrBackCancelsOnce() throws Exception {
		View root = open(100).getWindow().getDecorView();
		// Each list starts with the close button's empty text. The return button goes back one
		// step, and retry goes back to the verify step.
		assertEquals(Arrays.asList("", "使用手机代付"), buttons(root));
		press(root, "使用手机代付");
		assertEquals(Arrays.asList("", "已安装"), buttons(root));
		press(root, "已安装");
		assertEquals(Arrays.asList("", "返回", "验证支付"), buttons(root));
		press(root, "返回");
		assertEquals(Arrays.asList("", "已安装"), buttons(root));
		press(root, "已安装");
		press(root, "验证支付");
		drain();
		assertEquals(Arrays.asList("", "重新支付", "再次验证"), buttons(root));
		press(root, "重新支付");
		assertEquals(Arrays.asList("", "返回", "验证支付"), buttons(root));

		// back asks first
		proxy.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		proxy.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// Back does not close the screen at once; it opens a dialog, and that dialog's confirm
		// button finishes the screen.
		press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		assertTrue(proxy.get().isFinishing());
		proxy.pause().stop().destroy();
		assertEquals(Arrays.asList("onCancel"), listener.calls);

		root = open(100).getWindow().getDecorView();
		// An empty label matches the close button, which cancels without asking.
		press(root, "");
		assertTrue(proxy.get().isFinishing());
		proxy.pause().stop().destroy();
		// Each screen reports exactly one onCancel, two in total.
		assertEquals(Arrays.asList("onCancel", "onCancel"), listener.calls);
	}
}
