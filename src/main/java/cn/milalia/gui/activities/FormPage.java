/*
 * Content page whose subclasses provide sign-in and sign-up actions.
 */
package cn.milalia.gui.activities;

/** 登录与注册表单 */
public abstract class FormPage extends ContentPage {

	public abstract void signIn();

	public abstract void signUp();
}
