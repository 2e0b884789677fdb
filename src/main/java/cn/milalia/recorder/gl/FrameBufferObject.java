package cn.milalia.recorder.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** 帧缓冲：画面画进它，再画到屏幕或另一个帧缓冲上 */
public abstract class FrameBufferObject {
	private static final String VERTEX = "attribute vec4 p;attribute vec2 t;varying vec2 v;void main(){gl_Position=p;v=t;}";
	private static final String FRAGMENT = "precision mediump float;uniform sampler2D s;varying vec2 v;void main(){gl_FragColor=texture2D(s,v);}";
	private static int program;
	private static FloatBuffer quad;

	public abstract void prepare(int width, int height);

	/** 之后的绘制画进此帧缓冲 */
	public abstract void bine();

	/** 把此帧缓冲的画面画到 target 上，target 为 null 时画到屏幕 */
	public abstract void unbine(FrameBufferObject target);

	public abstract void delete();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract int getTexture();

	/** 以全视口的矩形绘制当前绑定的纹理 */
	protected static void drawBoundTexture() {
		if (program == 0) {
			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
			GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
			GLES20.glLinkProgram(program);
			float[] vertices = { -1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1 };
			quad = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			quad.put(vertices);
		}
		GLES20.glUseProgram(program);
		int p = GLES20.glGetAttribLocation(program, "p");
		int t = GLES20.glGetAttribLocation(program, "t");
		quad.position(0);
		GLES20.glVertexAttribPointer(p, 2, GLES20.GL_FLOAT, false, 16, quad);
		quad.position(2);
		GLES20.glVertexAttribPointer(t, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(p);
		GLES20.glEnableVertexAttribArray(t);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
