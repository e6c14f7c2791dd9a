package com.seldaro.core.feature.knowledge.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * 知识条目数据类。
 *
 * @param businessId 业务流 ID
 * @param appId      所属应用标识
 * @param kind       条目类型
 * @param name       条目名称
 * @param summary    人读摘要
 * @param payload    结构化 payload JSON
 * @param tags       标签列表
 * @param authorUserId 知识作者 userId
 * @param sourceDevice 来源设备 ID
 * @param revision   修订号
 * @param isDeleted  删除标记
 */
@Serializable
data class KnowledgeEntity(
    val businessId: String = "",
    val appId: String = "",
    val kind: String = "",
    val name: String = "",
    val summary: String? = null,
    val payload: String? = null,
    val tags: List<String> = emptyList(),
    val authorUserId: String = "",
    val sourceDevice: String? = null,
    val revision: Long = 0,
    val isDeleted: Int = 0
) : BaseDataClass()
