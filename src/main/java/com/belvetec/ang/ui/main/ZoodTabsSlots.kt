/*
 * Ready-made slot content, a hint text for a host field and a tinted add icon, is kept as
 * composable lambdas.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

internal val hostPlaceholderText =
    @Composable {
        // The hint shows two example forms, a domain name and an address range in CIDR notation.
        Text(
            text = "example.com или 203.0.113.0/24",
            color = TDim,
            fontSize = 14.sp,
        )
    }

internal val tabAddIcon =
    @Composable {
        // The label here is fixed text rather than a string resource, and the tint is set
        // explicitly.
        Icon(
            painterResource(R.drawable.ic_add_24dp),
            "Добавить",
            tint = TFg,
        )
    }
