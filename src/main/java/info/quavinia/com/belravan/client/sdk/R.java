package info.quavinia.com.belravan.client.sdk;

public final class R {
	public static final class string {
		public static final int common_google_play_services_enable_button=0x7f090013;
		public static final int common_google_play_services_enable_text=0x7f090014;
		public static final int common_google_play_services_enable_title=0x7f090015;
		public static final int common_google_play_services_install_button=0x7f090016;
		public static final int common_google_play_services_install_text_phone=0x7f090017;
		public static final int common_google_play_services_install_text_tablet=0x7f090018;
		public static final int common_google_play_services_install_title=0x7f090019;
		public static final int common_google_play_services_notification_ticker=0x7f09001a;
		public static final int common_google_play_services_unknown_issue=0x7f09001b;
		public static final int common_google_play_services_unsupported_text=0x7f09001c;
		public static final int common_google_play_services_unsupported_title=0x7f09001d;
		public static final int common_google_play_services_update_button=0x7f09001e;
		public static final int common_google_play_services_update_text=0x7f09001f;
		public static final int common_google_play_services_update_title=0x7f090020;
		public static final int common_google_play_services_updating_text=0x7f090021;
		public static final int common_google_play_services_updating_title=0x7f090022;
		public static final int common_google_play_services_wear_update_text=0x7f090023;
		public static final int common_open_on_phone=0x7f090024;
		public static final int common_signin_button_text=0x7f090025;
		public static final int common_signin_button_text_long=0x7f090026;
		public static final int full_app_name=0x7f0900b3;
		public static final int commandText=0x7f090076;
		public static final int commandTextView=0x7f090077;
		public static final int email=0x7f090095;
		public static final int welcome_1=0x7f0901f6;
		public static final int welcome_2=0x7f0901f7;
		public static final int welcome_3=0x7f0901f8;
		public static final int welcome_demo=0x7f0901f9;
		public static final int app_name=0x7f090056;
	}
	public static final class styleable {
		public static final int[] LoadingImageView = {
			0x7f0101a5, 0x7f0101a6, 0x7f0101a7
		};
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int[] SignInButton = {
			0x7f0101fa, 0x7f0101fb, 0x7f0101fc
		};
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
	}
	public static final class menu {
		public static final int main=0x7f120009;
	}
	public static final class integer {
		public static final int google_play_services_version=0x7f0d000a;
	}
	public static final class id {
		public static final int action_about=0x7f1002cf;
		public static final int adjust_height=0x7f100068;
		public static final int adjust_width=0x7f100069;
		public static final int auto=0x7f10003f;
		public static final int dark=0x7f100078;
		public static final int icon_only=0x7f100075;
		public static final int light=0x7f100079;
		public static final int none=0x7f10002c;
		public static final int standard=0x7f100076;
		public static final int wide=0x7f100077;
	}
	public static final class style {
		public static final int h1=0x7f0b0210;
		public static final int h2=0x7f0b0211;
		public static final int t1=0x7f0b0213;
	}
	public static final class drawable {
		public static final int common_full_open_on_phone=0x7f0200a0;
		public static final int common_google_signin_btn_icon_dark=0x7f0200a1;
		public static final int common_google_signin_btn_icon_dark_disabled=0x7f0200a2;
		public static final int common_google_signin_btn_icon_dark_focused=0x7f0200a3;
		public static final int common_google_signin_btn_icon_dark_normal=0x7f0200a4;
		public static final int common_google_signin_btn_icon_dark_pressed=0x7f0200a5;
		public static final int common_google_signin_btn_icon_light=0x7f0200a6;
		public static final int common_google_signin_btn_icon_light_disabled=0x7f0200a7;
		public static final int common_google_signin_btn_icon_light_focused=0x7f0200a8;
		public static final int common_google_signin_btn_icon_light_normal=0x7f0200a9;
		public static final int common_google_signin_btn_icon_light_pressed=0x7f0200aa;
		public static final int common_google_signin_btn_text_dark=0x7f0200ab;
		public static final int common_google_signin_btn_text_dark_disabled=0x7f0200ac;
		public static final int common_google_signin_btn_text_dark_focused=0x7f0200ad;
		public static final int common_google_signin_btn_text_dark_normal=0x7f0200ae;
		public static final int common_google_signin_btn_text_dark_pressed=0x7f0200af;
		public static final int common_google_signin_btn_text_light=0x7f0200b0;
		public static final int common_google_signin_btn_text_light_disabled=0x7f0200b1;
		public static final int common_google_signin_btn_text_light_focused=0x7f0200b2;
		public static final int common_google_signin_btn_text_light_normal=0x7f0200b3;
		public static final int common_google_signin_btn_text_light_pressed=0x7f0200b4;
		public static final int common_ic_googleplayservices=0x7f0200b5;
		public static final int common_plus_signin_btn_icon_dark=0x7f0200b7;
		public static final int common_plus_signin_btn_icon_dark_disabled=0x7f0200b8;
		public static final int common_plus_signin_btn_icon_dark_focused=0x7f0200b9;
		public static final int common_plus_signin_btn_icon_dark_normal=0x7f0200ba;
		public static final int common_plus_signin_btn_icon_dark_pressed=0x7f0200bb;
		public static final int common_plus_signin_btn_icon_light=0x7f0200bc;
		public static final int common_plus_signin_btn_icon_light_disabled=0x7f0200bd;
		public static final int common_plus_signin_btn_icon_light_focused=0x7f0200be;
		public static final int common_plus_signin_btn_icon_light_normal=0x7f0200bf;
		public static final int common_plus_signin_btn_icon_light_pressed=0x7f0200c0;
		public static final int common_plus_signin_btn_text_dark=0x7f0200c1;
		public static final int common_plus_signin_btn_text_dark_disabled=0x7f0200c2;
		public static final int common_plus_signin_btn_text_dark_focused=0x7f0200c3;
		public static final int common_plus_signin_btn_text_dark_normal=0x7f0200c4;
		public static final int common_plus_signin_btn_text_dark_pressed=0x7f0200c5;
		public static final int common_plus_signin_btn_text_light=0x7f0200c6;
		public static final int common_plus_signin_btn_text_light_disabled=0x7f0200c7;
		public static final int common_plus_signin_btn_text_light_focused=0x7f0200c8;
		public static final int common_plus_signin_btn_text_light_normal=0x7f0200c9;
		public static final int common_plus_signin_btn_text_light_pressed=0x7f0200ca;
	}
	public static final class color {
		public static final int common_google_signin_btn_text_dark=0x7f0e0126;
		public static final int common_google_signin_btn_text_dark_default=0x7f0e0053;
		public static final int common_google_signin_btn_text_dark_disabled=0x7f0e0054;
		public static final int common_google_signin_btn_text_dark_focused=0x7f0e0055;
		public static final int common_google_signin_btn_text_dark_pressed=0x7f0e0056;
		public static final int common_google_signin_btn_text_light=0x7f0e0127;
		public static final int common_google_signin_btn_text_light_default=0x7f0e0057;
		public static final int common_google_signin_btn_text_light_disabled=0x7f0e0058;
		public static final int common_google_signin_btn_text_light_focused=0x7f0e0059;
		public static final int common_google_signin_btn_text_light_pressed=0x7f0e005a;
		public static final int common_plus_signin_btn_text_dark=0x7f0e0128;
		public static final int common_plus_signin_btn_text_dark_default=0x7f0e005b;
		public static final int common_plus_signin_btn_text_dark_disabled=0x7f0e005c;
		public static final int common_plus_signin_btn_text_dark_focused=0x7f0e005d;
		public static final int common_plus_signin_btn_text_dark_pressed=0x7f0e005e;
		public static final int common_plus_signin_btn_text_light=0x7f0e0129;
		public static final int common_plus_signin_btn_text_light_default=0x7f0e005f;
		public static final int common_plus_signin_btn_text_light_disabled=0x7f0e0060;
		public static final int common_plus_signin_btn_text_light_focused=0x7f0e0061;
		public static final int common_plus_signin_btn_text_light_pressed=0x7f0e0062;
	}
	public static final class attr {
		public static final int circleCrop=0x7f0101a7;
		public static final int imageAspectRatio=0x7f0101a6;
		/** Can be either "adjust_width" or "adjust_height" 
		*/
		public static final int imageAspectRatioAdjust=0x7f0101a5;
		/** The size of the signin button 
		*/
		public static final int buttonSize=0x7f0101fa;
		/** The color scheme for the signin button 
		*/
		public static final int colorScheme=0x7f0101fb;
		/** The scope uris for this button 
		*/
		public static final int scopeUris=0x7f0101fc;
	}
}
