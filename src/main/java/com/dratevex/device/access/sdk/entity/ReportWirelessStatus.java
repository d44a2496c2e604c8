/*
 * Package-private holder for a reported wireless status code plus per-band arrays of invalid
 * config strings, with Lombok accessors and a no-arg constructor.
 */
package com.dratevex.device.access.sdk.entity;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Desc: ReportWirelessStatus
 */
@Data
@NoArgsConstructor
class ReportWirelessStatus implements Serializable {
    private static final long serialVersionUID = 4813962702142702882L;

    private Integer status;
    private String[] invalidConfig_2g;
    private String[] invalidConfig_5g;
}
