package com.belvetec.ang.extension

import com.belvetec.ang.dto.EConfigType

/** True for a type whose config the app does not build from a share link. */
fun EConfigType.isComplexType(): Boolean = this == EConfigType.CUSTOM
