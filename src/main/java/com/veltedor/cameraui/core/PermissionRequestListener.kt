/*
 * Turns a Dexter multi-permission report into one of two actions. The granted action runs only
 * when every name in the mandatory list appears among the granted responses. Otherwise the
 * declined action runs. Optional permissions can therefore be refused without blocking the granted
 * path.
 */
package com.veltedor.cameraui.core

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

internal class PermissionRequestListener(
    private val mandatory: List<String>,
    private val granted: () -> Unit,
    private val declined: () -> Unit
) : MultiplePermissionsListener {

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        // A null report gives a null list, so the check below fails and the declined action runs.
        // An empty mandatory list passes whenever a report is present.
        val grantedList = report?.grantedPermissionResponses?.map { it.permissionName }
        if (grantedList?.containsAll(mandatory) == true) {
            granted()
        } else {
            declined()
        }
    }

    override fun onPermissionRationaleShouldBeShown(
        permissions: MutableList<PermissionRequest>?,
        token: PermissionToken?
    ) {
        // No rationale is shown; the request goes straight on to the system prompt.
        token?.continuePermissionRequest()
    }
}
