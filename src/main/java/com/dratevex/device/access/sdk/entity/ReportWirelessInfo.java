/*
 * Carries reported wireless station data for the 2g and 5g bands, each band as a count plus an
 * array of station entries.
 */
package com.dratevex.device.access.sdk.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * @Desc: ReportWirelessInfo
 */
@Data
public class ReportWirelessInfo  implements Serializable {

    private static final long serialVersionUID = 8911926509510308355L;

    /**
     * Nothing here ties this count to the length of the matching array.
     */
    private Integer stationnum_2g;
    private ReportStationInfo[] stationinfo_2g;
    private Integer stationnum_5g;
    private ReportStationInfo[] stationinfo_5g;
}
