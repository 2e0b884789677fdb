/*
 * Base for frame buffers that a scene is drawn into and then copied onto the screen or another
 * buffer. The copy uses one static pass-through program and a full-viewport quad, created on the
 * first draw on the GL thread and shared by every instance. drawBoundTexture saves the caller's
 * program, array buffer, vertex array and listed capabilities and puts them back after its single
 * draw.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** 帧缓冲：画面画进它，再画到屏幕或另一个帧缓冲上 */
public abstract class FrameBufferObject {
	private static final String VERTEX = "attribute vec4 p;attribute vec2 t;varying vec2 v;void main(){gl_Position=p;v=t;}";
	/**
	 * The sampler uniform is never set, so it keeps its default unit 0; the source texture must be
	 * bound on GL_TEXTURE0.
	 */
	private static final String FRAGMENT = "precision mediump float;uniform sampler2D s;varying vec2 v;void main(){gl_FragColor=texture2D(s,v);}";
	/** 复制时关掉的游戏状态，画完按原样还给游戏 */
	private static final int[] CAPABILITIES = { GLES20.GL_DEPTH_TEST, GLES20.GL_STENCIL_TEST, GLES20.GL_SCISSOR_TEST,
			GLES20.GL_BLEND, GLES20.GL_CULL_FACE };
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

	/** GL 上下文重建后旧的复制程序已不存在：下次绘制时重新创建 */
	public static void resetProgram() {
		program = 0;
	}

	/** 以全视口的矩形绘制当前绑定的纹理，不受游戏留下的状态影响；游戏的程序、顶点缓冲与顶点数组绑定和关掉的状态画完后还原 */
	protected static void drawBoundTexture() {
		if (program == 0) {
			program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
			GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
			GLES20.glLinkProgram(program);
			// Four interleaved vertices of x, y, s, t: corners -1..1 map to texture 0..1, and
			// drawn as a triangle strip they cover the whole viewport.
			float[] vertices = { -1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1 };
			quad = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			quad.put(vertices);
		}
		int[] saved = new int[3];
		GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, saved, 0);
		GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, saved, 1);
		boolean es3 = GLCapabilities.isBufferCaptureSupported();
		if (es3) {
			GLES20.glGetIntegerv(GLES30.GL_VERTEX_ARRAY_BINDING, saved, 2);
			// ES 3.0 rejects client-side vertex arrays while a non-zero vertex array object is
			// bound, so the default one is bound for the draw.
			GLES30.glBindVertexArray(0);
		}
		boolean[] enabled = new boolean[CAPABILITIES.length];
		for (int i = 0; i < CAPABILITIES.length; i++) {
			enabled[i] = GLES20.glIsEnabled(CAPABILITIES[i]);
			GLES20.glDisable(CAPABILITIES[i]);
		}
		// The quad lives in client memory; with an array buffer bound, GL would read the pointer
		// as an offset into that buffer.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glUseProgram(program);
		int p = GLES20.glGetAttribLocation(program, "p");
		int t = GLES20.glGetAttribLocation(program, "t");
		quad.position(0);
		GLES20.glVertexAttribPointer(p, 2, GLES20.GL_FLOAT, false, 16, quad);
		// The 16-byte stride is four floats, and starting at float 2 points t at each vertex's
		// texture coordinates.
		quad.position(2);
		GLES20.glVertexAttribPointer(t, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(p);
		GLES20.glEnableVertexAttribArray(t);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		for (int i = 0; i < CAPABILITIES.length; i++) {
			if (enabled[i]) {
				GLES20.glEnable(CAPABILITIES[i]);
			}
		}
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, saved[1]);
		if (es3) {
			GLES30.glBindVertexArray(saved[2]);
		}
		GLES20.glUseProgram(saved[0]);
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
