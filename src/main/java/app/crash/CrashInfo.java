/*
 * Holds one crash record; its id and time come from DeviceInfo when it is built.
 */
package app.crash;

import app.report.DeviceInfo;

public final class CrashInfo
{
    String crashId = null;
    String crashTime = null;
    String report = null;


    public CrashInfo()
    {
        crashId = DeviceInfo.getDate();
        crashTime = DeviceInfo.getDateTime();
    }
}
