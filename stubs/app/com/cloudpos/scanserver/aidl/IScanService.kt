// Stand-in for the scan service of CloudPOS devices, a vendor AIDL interface that is not
// served here: MainActivity only holds and releases a connection to it.
package com.cloudpos.scanserver.aidl

import android.os.IInterface

interface IScanService : IInterface
