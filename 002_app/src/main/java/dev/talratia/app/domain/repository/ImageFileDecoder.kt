/*
 * Contract for decoding an image file and reading its optional density factor.
 */
package dev.talratia.app.domain.repository

import java.awt.image.BufferedImage
import java.io.File

interface ImageFileDecoder {
    fun decode(file: File): BufferedImage
    fun readDensityFactor(file: File): Float?
}
