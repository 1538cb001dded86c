// Stand-in for the optional offline signing component (not the real one): the document preview screen that
// OfflineSigningDelegate.launchDocumentPreview starts by class name with the extra "FilePath". The real one shows
// the PDF; the stand-in is an empty screen.
package com.dalvoza.androidsdk.offline.ui.activities

import androidx.fragment.app.FragmentActivity

class DocumentPreviewActivity : FragmentActivity()
