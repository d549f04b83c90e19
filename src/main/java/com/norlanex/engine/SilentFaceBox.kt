package com.norlanex.engine

import androidx.annotation.Keep

/**
 * 人脸框信息封装类
 * 用于静默活体检测时传递人脸位置信息（左上角/右下角坐标）
 *
 * @param left 人脸框左边界（像素）
 * @param top 人脸框上边界（像素）
 * @param right 人脸框右边界（像素）
 * @param bottom 人脸框下边界（像素）
 * @param confidence 人脸识别置信度
 */
@Keep
data class SilentFaceBox(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    var confidence: Float
)
