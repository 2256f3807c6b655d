/*
 * Single-argument function that turns any object into text with String.valueOf, so a null argument
 * becomes the text "null"; INSTANCE is the one shared copy.
 */
package kr.pelvara.common.widget;

final class DefaultToStringFunction extends kotlin.jvm.internal.Lambda<String> implements kotlin.jvm.functions.Function1<Object, String> {
	public static final DefaultToStringFunction INSTANCE = new DefaultToStringFunction();

	DefaultToStringFunction() {
		super(1);
	}

	public final String stringOf(Object object) {
		return String.valueOf(object);
	}

	@Override
	public String invoke(Object object) {
		return stringOf(object);
	}

}
