/*
 * Keypad cell: type 0 marks a blank cell, type 1 a key with a value.
 */
package app.pin.keypad;

public class PinKey
{
	public byte type = 0;
	public int value;

	public PinKey()
	{
	}

	public PinKey(int value)
	{
		type = 1;
		this.value = value;
	}
}
