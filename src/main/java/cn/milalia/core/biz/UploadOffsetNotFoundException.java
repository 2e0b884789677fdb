/*
 * Signals that the server no longer holds the upload in progress.
 */
package cn.milalia.core.biz;

import java.io.IOException;

/** 服务器已不再保留这次上传，需要重新申请上传地址 */
public class UploadOffsetNotFoundException extends IOException {

	public UploadOffsetNotFoundException(String message) {
		super(message);
	}
}
