package app.keyboard

import app.capture.overlay.ActivityNameResolver
import app.replay.session.events.ViewFrame

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener

import java.lang.ref.WeakReference

/**
 * ソフトウェアキーボードの表示/非表示を **Activity スコープ** で監視する.
 *
 * 仕組み:
 * - [ActivityNameResolver.findTopView] でアクティビティのトップ View (= コンテンツルート)
 *   を取得
 * - そのルート View に [android.view.ViewTreeObserver.OnGlobalLayoutListener] を登録
 * - [android.view.View.getWindowVisibleDisplayFrame] で実際に視認できる画面領域を取得し、
 *   画面高さとの差からキーボード領域を計算
 * - `画面高さ - 表示フレーム高さ > 画面高さ * THRESHOLD` のときキーボードが開いていると判定する
 * - 状態変化時のみコールバックを呼び出す（同じ状態の連続呼び出しは抑制）
 *
 * 監視の解除には [unregister] を使う。
 *
 * @see ActivityNameResolver
 */
object KeyboardVisibilityMonitor {

    /** キーボード判定の画面高さ比閾値 */
    private const val KEYBOARD_VISIBILITY_THRESHOLD = 0.15

    /** 直近の状態（false = 閉じている, true = 開いている） */
    private var keyboardOpen: Boolean = false

    /** 直近に算出したキーボード領域 */
    private var lastInsets: ViewFrame? = null

    /** クリーンアップ用に保持するリスナーへの弱参照 */
    private var listenerRef: WeakReference<OnGlobalLayoutListener>? = null

    /** The root view the listener was added to. */
    private var rootRef: WeakReference<View>? = null

    /** キーボード状態変化通知用のコールバック */
    fun interface KeyboardVisibilityListener {
        /**
         * @param label     `"show"` または `"hide"`
         * @param keyboardFrame 開いている場合はキーボード領域、閉じている場合は直近に算出した領域（未算出なら空）
         */
        fun onVisibilityChanged(label: String, keyboardFrame: ViewFrame)
    }

    /**
     * 指定 Activity のキーボード表示を監視する.
     *
     * @param activity 監視対象の Activity（null 可）
     * @param listener 状態変化通知先
     * @return エラーコード: 0=成功、1=Activity null、2=ルート View 取得失敗
     */
    @JvmStatic
    fun register(activity: Activity?, listener: KeyboardVisibilityListener): Int {
        if (activity == null) return 1

        // Returns 2 when no top view can be found; no listener is registered in that case.
        val activityRoot = ActivityNameResolver.findTopView(activity) ?: return 2

        val globalListener = createLayoutListener(listener, activityRoot)

        // Only the latest listener is kept; one still registered by an earlier call is removed
        // first.
        listenerRef?.get()?.let { rootRef?.get()?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        activityRoot.viewTreeObserver.addOnGlobalLayoutListener(globalListener)
        listenerRef = WeakReference(globalListener)
        rootRef = WeakReference(activityRoot)

        return 0
    }

    /** OnGlobalLayoutListener を生成する */
    private fun createLayoutListener(
        listener: KeyboardVisibilityListener,
        activityRoot: View,
    ): OnGlobalLayoutListener =
        object : OnGlobalLayoutListener {
            // Reused across layout passes to avoid allocating a Rect on every callback.
            private val visibleFrame = Rect()

            override fun onGlobalLayout() {
                activityRoot.getWindowVisibleDisplayFrame(visibleFrame)
                val screenHeight = activityRoot.rootView.height
                // Example: root height 2000 and visible height 1400 give 600 hidden pixels, which
                // exceeds 2000 × 0.15 = 300, so the keyboard counts as open.
                val nowOpen = screenHeight - visibleFrame.height() > screenHeight * KEYBOARD_VISIBILITY_THRESHOLD

                // State is shared across all registrations, so the listener fires only on a change
                // from the last known state.
                if (nowOpen == keyboardOpen) return
                keyboardOpen = nowOpen

                val label = visibilityLabel(nowOpen)
                val frame = computeInsets(screenHeight, visibleFrame, nowOpen)
                listener.onVisibilityChanged(label, frame)
            }
        }

    /** 状態に対応するラベルを返す */
    private fun visibilityLabel(isOpen: Boolean): String = if (isOpen) "show" else "hide"

    /** 可視フレームからキーボード領域を算出する */
    private fun computeInsets(
        screenHeight: Int,
        contentRect: Rect,
        isOpen: Boolean,
    ): ViewFrame =
        if (isOpen) {
            // The keyboard is taken as everything below the visible frame; with bottom 1400 on a
            // 2000-pixel root, h is 600.
            ViewFrame(
                x = contentRect.left,
                y = contentRect.bottom,
                width = contentRect.right - contentRect.left,
                height = screenHeight - contentRect.bottom,
            ).also { lastInsets = it }.let { ViewFrame(it) }
        } else {
            // When closing, the frame last reported for opening is returned, or an empty frame if
            // none was computed.
            lastInsets ?: ViewFrame()
        }

    /**
     * キーボード監視を解除する.
     *
     * @param activity 解除対象の Activity
     */
    fun unregister(activity: Activity) {
        // Does nothing when nothing is registered; the listener may already be null if it was
        // collected.
        val listener = (listenerRef ?: return).get()
        val observer = ActivityNameResolver.findTopView(activity)?.viewTreeObserver
        observer?.removeOnGlobalLayoutListener(listener)
        listenerRef?.clear()
        listenerRef = null
        // The next registration starts from a closed keyboard.
        keyboardOpen = false
        lastInsets = null
    }
}
