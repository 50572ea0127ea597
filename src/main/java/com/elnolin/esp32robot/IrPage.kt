/*
 * Models the pages of a step-by-step selection flow as a closed set; each later page carries the
 * category, brand and model picked so far, or a device id.
 */
package com.elnolin.esp32robot

sealed class IrPage {
    object Home : IrPage()
    object PickCategory : IrPage()
    data class PickBrand(val cat: IrCategoryInfo) : IrPage()
    data class PickModel(val cat: IrCategoryInfo, val brand: IrBrand) : IrPage()
    data class Preview(val cat: IrCategoryInfo, val brand: IrBrand, val model: IrModel) : IrPage()
    data class Match(val cat: IrCategoryInfo, val brand: IrBrand) : IrPage()
    data class Remote(val deviceId: String) : IrPage()
}
