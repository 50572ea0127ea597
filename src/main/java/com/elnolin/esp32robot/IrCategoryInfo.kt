package com.elnolin.esp32robot

/** 码库分类：品牌数与机型数 */
data class IrCategoryInfo(val id: String, val name: String, val brands: Int, val models: Int)
