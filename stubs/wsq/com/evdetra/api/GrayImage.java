/*
 * Stand-in: the 8-bit grey image that the WSQ codec stand-ins take and give. It is JNBIS's
 * Bitmap (com.github.mhshams:jnbis) under the name that FpsImageAPI uses.
 */
package com.evdetra.api;

import org.jnbis.api.model.Bitmap;

class GrayImage extends Bitmap
{
	GrayImage(byte[] pixels, int width, int height, int ppi, int depth, int lossyFlag)
	{
		super(pixels, width, height, ppi, depth, lossyFlag);
	}
}
