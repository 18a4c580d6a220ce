/*
 * Renders a collapsible paid-product section. Below the load state, each row gets a nested
 * disclosure titled by its name, or by its id if the name is blank, showing status, price and
 * description, followed by an empty-state hint and a web pricing button.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// 付费项目管理：逐项展示状态、价格和描述，并提供网页版管理入口。
internal class PortalProductsItem(
    private val products: PortalResource,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PortalCard {
            PortalDisclosure("付费项目管理") {
                PortalResourceState(products)
                rows(products.data).forEach { product ->
                    PortalDisclosure(text(product, "name").ifBlank { text(product, "id") }) {
                        PortalHint(
                            "${portalStatus(text(product, "status"))} · " +
                                portalMoney(count(product, "priceCents")),
                        )
                        Text(text(product, "description"), fontSize = 13.sp)
                    }
                }
                // The null check hides the hint while data is absent; only a loaded, empty row
                // list shows it.
                if (products.data != null && rows(products.data).isEmpty()) {
                    PortalHint("暂无付费项目")
                }
                PortalWebButton("网页版管理定价", "/earnings")
            }
        }
    }
}
