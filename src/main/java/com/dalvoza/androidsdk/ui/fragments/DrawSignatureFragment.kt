/*
 * Shows a dialog where the user draws a signature or initials, then crops the drawing and hands
 * the bitmap to a listener taken from the domain singleton. onCreate reads the signature type from
 * the arguments and picks a style. In the full-screen case it also remembers the activity's
 * requested orientation and forces sensor landscape; adopting, failing, cancelling and onDestroy
 * each put that orientation back. onCreateView wires the adopt, cancel, clear and three color
 * buttons to the drawing view and restores state. Across configuration changes the bitmap is kept
 * in the view model, while the crop corners and color go into the saved Bundle.
 */
package com.dalvoza.androidsdk.ui.fragments

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.dsmodels.DSSignatureType
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.listeners.DSDrawListener
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.util.UIUtils
import com.dalvoza.androidsdk.ui.viewmodels.DrawSignatureFragmentViewModel
import com.dalvoza.androidsdk.ui.viewmodels.ViewModelFactory
import com.dalvoza.androidsdk.ui.views.DrawSignatureInitalsView
import com.dalvoza.androidsdk.ui.views.Point

class DrawSignatureFragment : DSIDialogFragment() {
    private lateinit var drawSignatureInitalsView: DrawSignatureInitalsView
    private lateinit var adoptDisclosure: TextView
    private lateinit var adoptSignatureView: View
    private lateinit var cancelSignatureView: View
    /**
     * Read once in onCreate; every callback below uses the safe-call operator, so a null listener
     * makes adopt, error and cancel just dismiss.
     */
    private var drawListener: DSDrawListener? = null
    /**
     * Stays 0 until onCreateView sets black; it is the value written to the saved state, so the
     * restored color matches the last button tapped.
     */
    private var selectedColor = 0
    private var signatureType = DSSignatureType.SIGNATURE
    /**
     * Orientation to restore on exit. Until onCreate runs with an attached activity, it holds the
     * portrait constant.
     */
    private var screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    private lateinit var viewModel: DrawSignatureFragmentViewModel

    interface IDrawSignatureFragment : DSIDialogFragment.IDSIDialogFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the drawn bitmap across configuration changes. After process death the view model
        // is new, its bitmap is null and the restore branch in onCreateView is skipped.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(DrawSignatureFragmentViewModel::class.java)

        activity?.let {
            screenOrientation = it.requestedOrientation
        }

        // The resource flag chooses between a large, full-screen style locked to sensor landscape
        // and a plain untitled dialog that keeps the current orientation.
        if (resources.getBoolean(R.bool.draw_fullscreen)) {
            setStyle(STYLE_NORMAL, R.style.Theme_DocuSign_Dialog_Large_NoActionBar)
            activity?.let {
                screenOrientation = it.requestedOrientation
                it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        } else {
            setStyle(STYLE_NO_TITLE, theme)
        }
        // Without this, onCreateOptionsMenu is not called and the host's title is never set.
        setHasOptionsMenu(true)
        drawListener = DSMDomain.getInstance().drawListener
        // A missing argument, or one that is not a DSSignatureType, leaves the SIGNATURE default.
        arguments?.let {
            (it.getSerializable(PARAM_TYPE) as? DSSignatureType)?.let { type ->
                signatureType = type
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ds_draw_signature_fragment, container, false)

        drawSignatureInitalsView = view.findViewById(R.id.draw_signature_view)
        adoptSignatureView = view.findViewById(R.id.adopt_signature_view)
        cancelSignatureView = view.findViewById(R.id.cancel_signature_view)
        adoptDisclosure = view.findViewById(R.id.adopt_signature_disclosure)
        adoptDisclosure.text = if (signatureType == DSSignatureType.SIGNATURE) {
            getString(R.string.ds_adopt_signature_disclosure_statement)
        } else {
            getString(R.string.ds_adopt_initials_disclosure_statement)
        }

        // Adopt starts disabled and is turned on only by a change to the drawing or by a restored
        // bitmap.
        adoptSignatureView.isEnabled = false
        adoptSignatureView.setOnClickListener {
            try {
                // generateSignatureBitmap throws DSSigningException if it gets no bitmap or
                // cropping fails. That exception ends the dialog through the catch below, while a
                // bitmap that is too small only shows a toast.
                val signatureBitmap = generateSignatureBitmap()
                if (validateBitmap(signatureBitmap)) {
                    activity?.requestedOrientation = screenOrientation
                    drawListener?.onFinishedDrawing(signatureBitmap, signatureType)
                    dismissAllowingStateLoss()
                } else {
                    val invalidSignatureMsg = resources.getText(R.string.ds_offline_signing_invalid_signature)
                    Toast.makeText(context, invalidSignatureMsg, Toast.LENGTH_LONG).show()
                    // Disabled again so the same too-small drawing cannot be resubmitted until the
                    // change listener sees a new stroke.
                    adoptSignatureView.isEnabled = false
                }
            } catch (e: DSSigningException) {
                activity?.requestedOrientation = screenOrientation
                drawListener?.onError(e.message)
                dismissAllowingStateLoss()
            }
        }

        cancelSignatureView.setOnClickListener {
            activity?.requestedOrientation = screenOrientation
            drawListener?.onDrawCanceled()
            dismissAllowingStateLoss()
        }

        val clearSignatureButton = view.findViewById<TextView>(R.id.clear_signature_btn)
        clearSignatureButton.setOnClickListener {
            drawSignatureInitalsView.clear()
            adoptSignatureView.isEnabled = false
        }

        val redButton = view.findViewById<ImageView>(R.id.red_button)
        val blueButton = view.findViewById<ImageView>(R.id.blue_button)
        val blackButton = view.findViewById<ImageView>(R.id.black_button)

        // ACTION_DOWN must be consumed by returning true, or Android sends this view no ACTION_UP.
        // The color is applied only on release, and all three buttons are updated so exactly one
        // is shown selected.
        redButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    return true
                } else if (event?.action == MotionEvent.ACTION_UP) {
                    selectedColor = Color.RED
                    drawSignatureInitalsView.setColor(selectedColor)
                    redButton.isSelected = true
                    blackButton.isSelected = false
                    blueButton.isSelected = false
                    return true
                }
                return false
            }
        })

        blueButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    return true
                } else if (event?.action == MotionEvent.ACTION_UP) {
                    selectedColor = Color.BLUE
                    drawSignatureInitalsView.setColor(selectedColor)
                    blueButton.isSelected = true
                    redButton.isSelected = false
                    blackButton.isSelected = false
                    return true
                }
                return false
            }
        })

        blackButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    return true
                } else if (event?.action == MotionEvent.ACTION_UP) {
                    selectedColor = Color.BLACK
                    drawSignatureInitalsView.setColor(selectedColor)
                    blueButton.isSelected = false
                    redButton.isSelected = false
                    blackButton.isSelected = true
                    return true
                }
                return false
            }
        })

        // Set Default color
        selectedColor = Color.BLACK
        // Black is applied before any restore, so a fresh dialog always starts in black; the
        // restore block below may override it.
        blackButton.isSelected = true
        drawSignatureInitalsView.setColor(selectedColor)

        savedInstanceState?.let {
            viewModel.signatureBitmap?.let { bitmap ->
                drawSignatureInitalsView.setBitmap(bitmap)

                // A missing array falls back to 0 for both coordinates. For example, a null
                // topLeft gives the crop corner (0f, 0f).
                val topLeft = it.getFloatArray(STATE_CROP_TOP_LEFT)
                val botRight = it.getFloatArray(STATE_CROP_BOT_RIGHT)
                drawSignatureInitalsView.setCropTopLeft(Point((topLeft?.get(0)
                        ?: 0).toFloat(), (topLeft?.get(1) ?: 0).toFloat()))
                drawSignatureInitalsView.setCropBottomRight(Point((botRight?.get(0)
                        ?: 0).toFloat(), (botRight?.get(1) ?: 0).toFloat()))
                adoptSignatureView.isEnabled = true
            }
            val restoredColor = it.getInt(STATE_COLOR, Color.BLACK)
            selectedColor = restoredColor
            // Clears the default selection set above, so only the button for the restored color
            // ends up selected.
            blackButton.isSelected = false
            // A restored color other than red, blue or black leaves no button selected.
            when (selectedColor) {
                Color.RED -> redButton.isSelected = true
                Color.BLUE -> blueButton.isSelected = true
                Color.BLACK -> blackButton.isSelected = true
            }
            drawSignatureInitalsView.setColor(restoredColor)
        }
        // Added after the restore, so adopt is enabled by the first stroke or change the view
        // reports from here on.
        drawSignatureInitalsView.addChangeListener {
            adoptSignatureView.isEnabled = true
        }

        return view
    }

    override fun onStart() {
        super.onStart()

        // Both the activity and the dialog must exist before the max width and height dimension
        // resources are applied. Otherwise the step is skipped.
        if (activity != null && dialog != null) {
            UIUtils.setDialogDimensions(requireActivity(), dialog!!, resources.getDimensionPixelSize(R.dimen.draw_dialog_max_width), resources.getDimensionPixelSize(R.dimen.draw_dialog_max_height))
        }
    }

    /**
     * Applies the same size limits again after a rotation or other configuration change, so the
     * dialog is fitted to the new screen.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (activity != null && dialog != null) {
            UIUtils.setDialogDimensions(requireActivity(), dialog!!, resources.getDimensionPixelSize(R.dimen.draw_dialog_max_width), resources.getDimensionPixelSize(R.dimen.draw_dialog_max_height))
        }
    }

    /**
     * The menu is left unchanged; this only asks a host activity that implements
     * IDrawSignatureFragment to show the signature or initials title.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val title: String = if (signatureType == DSSignatureType.SIGNATURE) {
            resources.getString(R.string.ds_draw_signature)
        } else {
            resources.getString(R.string.ds_draw_initials)
        }
        (activity as? IDrawSignatureFragment)?.setTitle(title)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The bitmap and crop corners are saved only when something was drawn. The Bundle gets
        // just two floats per corner, while the bitmap goes into the view model.
        if (!drawSignatureInitalsView.isEmpty) {
            viewModel.signatureBitmap = drawSignatureInitalsView.getBitmap()
            val cropTopLeft = drawSignatureInitalsView.getCropTopLeft()
            val cropBotRight = drawSignatureInitalsView.getCropBottomRight()
            outState.putFloatArray(STATE_CROP_TOP_LEFT, floatArrayOf(cropTopLeft.x, cropTopLeft.y))
            outState.putFloatArray(STATE_CROP_BOT_RIGHT, floatArrayOf(cropBotRight.x, cropBotRight.y))
        } else {
            // Clears any earlier bitmap so an empty canvas is not restored with an old drawing.
            viewModel.signatureBitmap = null
        }
        outState.putInt(STATE_COLOR, selectedColor)
        super.onSaveInstanceState(outState)
    }

    /**
     * Covers dismissals that skip the adopt and cancel handlers, such as a back press, so the
     * forced landscape lock does not outlive the dialog.
     */
    override fun onDestroy() {
        activity?.requestedOrientation = screenOrientation
        super.onDestroy()
    }

    /**
     * Left empty; this fragment does its setup in onCreate and onCreateView.
     */
    protected override fun initialize() {}

    companion object {
        const val PARAM_TYPE = "type"

        val TAG = DrawSignatureFragment::class.java.simpleName

        /**
         * Prefixing with TAG keeps these keys distinct from other entries in the same Bundle.
         */
        private val STATE_CROP_TOP_LEFT = TAG + ".cropTopLeft"
        private val STATE_CROP_BOT_RIGHT = TAG + ".cropBotRight"
        private val STATE_COLOR = TAG + ".color"

        /**
         * Callers should create the fragment here so that onCreate finds the type under
         * PARAM_TYPE.
         */
        fun newInstance(signatureType: DSSignatureType): DrawSignatureFragment {
            val args = Bundle()
            args.putSerializable(PARAM_TYPE, signatureType)
            val fragment = DrawSignatureFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * A null bitmap is rejected. Otherwise the size is compared in pixels: a 60x30 signature fails
     * because 30 < 35, and 40x40 initials pass.
     */
    private fun validateBitmap(signatureBitmap: Bitmap?): Boolean {
        return if (signatureBitmap != null) {
            // Signatures must be at least the minimum signature size
            if (signatureType == DSSignatureType.SIGNATURE) {
                (signatureBitmap.width >= 52.0f
                        && signatureBitmap.height >= 35.0f)
            } else {
                (signatureBitmap.width >= 35.0f
                        && signatureBitmap.height >= 38.0f)
            }
        } else {
            false
        }
    }

    @Throws(DSSigningException::class)
    private fun generateSignatureBitmap(): Bitmap {
        // getBitmap returns the whole canvas; the crop corners reported by the view pick out the
        // part that is kept.
        val signature = drawSignatureInitalsView.getBitmap() ?: throw DSSigningException("Unable to get Bitmap")

        return try {
            // Each float corner is rounded to the nearest pixel. For example, 10.4 becomes 10 and
            // 10.6 becomes 11.
            val crop_left = Math.round(drawSignatureInitalsView.getCropTopLeft().x)
            val crop_right = Math.round(drawSignatureInitalsView.getCropBottomRight().x)
            val crop_top = Math.round(drawSignatureInitalsView.getCropTopLeft().y)
            val crop_bot = Math.round(drawSignatureInitalsView.getCropBottomRight().y)

            // Width and height are right minus left and bottom minus top. A stroke that rounds to
            // one column, say left 10 and right 10, gives width 0.
            val crop_width = crop_right - crop_left
            val crop_height = crop_bot - crop_top
            // When both edges are positive and the size comes out below 1, it is raised to 1, so a
            // 10 to 10 crop yields a 1-pixel-wide bitmap. Otherwise the computed size is passed
            // through unchanged.
            Bitmap.createBitmap(
                signature, crop_left, crop_top,
                if (crop_right > 0 && crop_left > 0 && crop_width < 1) {
                    1
                } else {
                    crop_width
                },
                if (crop_bot > 0 && crop_top > 0 && crop_height < 1) {
                    1
                } else {
                    crop_height
                })
        } catch (e: Exception) {
            // Any exception from createBitmap, such as a crop rectangle reaching past the source
            // bitmap, is logged and rethrown as DSSigningException. The adopt handler then reports
            // it to the listener and dismisses.
            DSMLog.e(TAG, "Error generating bitmap", e)
            throw DSSigningException(e.message)
        }
    }
}
