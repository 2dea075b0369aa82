/*
 * Exposes one public static, non-final int field, cardsLayoutId, with a fixed initial value.
 */
package app.res;

public abstract class ResourceIds {
	public static int cardsLayoutId = 2131297081;
}
