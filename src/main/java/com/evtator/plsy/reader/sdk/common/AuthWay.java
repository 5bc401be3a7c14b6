package com.evtator.plsy.reader.sdk.common;

/**
 * How a reader is authorised when it is opened: by its MCU version answer, by its SAM ID being in
 * SAMIDList, or by the terminal's device model.
 */
public enum AuthWay {
	/**
	 * The default of Common.authWay.
	 */
	BY_MCUVERSION,
	BY_SAMID,
	BY_DEVMODEL
}
