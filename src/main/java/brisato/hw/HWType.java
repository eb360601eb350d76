/*
 * Lists the kinds of hardware link; Close resets an interface to eEMPTY.
 */
package brisato.hw;

public enum HWType {
	eEMPTY,
	eUSB,
	eRS232
}
