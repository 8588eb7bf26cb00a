package uk.co.senab.photoview;

public final class R {

	/**
	 * Constant declarations for the layout resources
	 */
	public static final class layout {
		public static final int main = 0x7f040085;
	}

	/**
	 * Constant declarations for string resources
	 */
	public static final class string {
		public static final int app_name = 0x7f08008c;
	}
}
