/*
 * Maps integer ability codes reported for a device onto enum constants and tests whether a list of
 * such codes includes a given ability. hasAbility resolves every code through getByIndex, a linear
 * scan of values(), so a code matching no constant maps to null and never equals the target.
 */
package com.dratevex.device.access.sdk.enumtype;

import java.util.List;

import lombok.NonNull;

public enum DeviceAbilityEnumEsl {
    OFFLINE_PIC(0, "离线图标");

    private int index;
    private String desc;

    public static DeviceAbilityEnumEsl getByIndex(int index) {
        DeviceAbilityEnumEsl[] enums = DeviceAbilityEnumEsl.values();
        for (DeviceAbilityEnumEsl deviceAbilityEnum : enums) {
            if (deviceAbilityEnum.index == index) {
                return deviceAbilityEnum;
            }
        }
        return null;
    }

    /**
     * A null list or target throws NullPointerException, and an empty list returns false. A null
     * element throws NullPointerException when it is unboxed for getByIndex.
     */
    public static boolean hasAbility(@NonNull List<Integer> abilities, @NonNull DeviceAbilityEnumEsl targetAbilityEnum) {
        if(abilities == null) {
            throw new NullPointerException("abilities");
        }
        if(targetAbilityEnum == null) {
            throw new NullPointerException("targetAbilityEnum");
        }
        for (Integer ability : abilities) {
            DeviceAbilityEnumEsl deviceAbilityEnum = DeviceAbilityEnumEsl.getByIndex(ability);
            if(targetAbilityEnum.equals(deviceAbilityEnum)) {
                return true;
            }
        }
        return false;
    }

    private DeviceAbilityEnumEsl(int index, String desc) {
        this.index = index;
        this.desc = desc;
    }

    public int getIndex() {
        return this.index;
    }

    public String getDesc() {
        return this.desc;
    }
}
