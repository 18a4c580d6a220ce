/*
 * Keeps fixed pieces of Compose UI as composable lambdas stored in fields of nested singleton
 * objects, so each lambda is built once and reused by every caller. Each nested object groups the
 * lambdas for one screen name. The lambdas take no arguments and read only the current
 * MaterialTheme, so they share no state. Inside each lambda, items are drawn in the order they are
 * written. The receiver type sets where a lambda may run: ColumnScope inside a Column, RowScope
 * inside a Row, and LazyItemScope inside a lazy list item.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A Kotlin object, so each nested object is set up once on first access and shared by every
 * caller; the fields are var, so a caller always gets the lambda currently assigned.
 */
object ComposableSingletons {
    /**
     * Drawer content whose lambdas have a ColumnScope receiver, so each must be called inside a
     * Column, which stacks the children vertically.
     */
    object MainScaffoldKt {
        /**
         * Seven question-and-answer entries in Chinese. They cover how the two platforms relate,
         * login, publishing, upload materials, confirming that a work is online, account security
         * and messages.
         */
        internal var lambda_15: (@Composable ColumnScope.() -> Unit) = {
            DrawerFaqItem(
                "Wovoon 和顷悟是什么关系？",
                "顷悟是 AI 应用创作平台，负责把想法生成、迭代成可运行作品；Wovoon 是 AI 应用使用与分享平台，负责发现、体验、互动、收藏、评论和分发这些作品。"
            )
            DrawerFaqItem(
                "如何登录 Wovoon？",
                "点击「我的」或侧边栏头像进入登录页，输入手机号后获取短信验证码。收不到验证码时，可在验证码页切换为密码登录。"
            )
            DrawerFaqItem(
                "如何发布或更新作品？",
                "从侧边栏进入「创作者中心」。新作品在「发布作品」准备资料，已有作品从「我的作品」编辑或发布新版本；可复制 AI 任务到电脑制作工具完成检查、打包和上传，手机同步查看审核与在线状态。"
            )
            DrawerFaqItem(
                "上传作品需要准备哪些素材？",
                "基础素材包括作品包、首页图和截图。横屏视频用于发现页大卡片展示，竖屏视频用于首页上下滑作品流展示，视频按需上传，不是必填项。"
            )
            DrawerFaqItem(
                "如何确认作品已上线？",
                "网页作品审核通过后，在「创作者中心 → 作品在线运行」核对部署版本与当前作品版本，确认运行中并打开试玩。刷新状态不会更新作品包；云数据与后台规则在「作品云服务」管理。"
            )
            DrawerFaqItem(
                "账号与安全在哪里管理？",
                "进入「我的 → 设置 → 账号与安全」，可管理公开资料、登录密码、实名认证和当前设备标识。"
            )
            DrawerFaqItem(
                "消息和通知在哪里看？",
                "点击底部「更多」，再打开「消息」查看私信与通知；侧边栏顶部的通知卡片也会显示未读消息。"
            )
        }
        /**
         * Three paragraphs about the creation side and the use-and-sharing side of one ecosystem,
         * with a fixed 10 dp Spacer between each pair, which makes two gaps.
         */
        internal var lambda_16: (@Composable ColumnScope.() -> Unit) = {
            DrawerInfoParagraph("顷悟是创作端：面向创作者，把想法、玩法、界面和交互生成成可运行的 AI 应用。")
            Spacer(Modifier.height(10.dp))
            DrawerInfoParagraph("Wovoon 是使用端与分享端：面向用户和创作者，把已经生成或发布的作品组织起来，提供发现、体验、收藏、评论、分享、排行榜和社区反馈。")
            Spacer(Modifier.height(10.dp))
            DrawerInfoParagraph("两者属于同一产品生态：顷悟让作品被做出来，Wovoon 让作品被看见、被体验、被传播。")
        }
        /**
         * Three feature points, each with an outlined Material icon, a title and a description.
         * DrawerInfoDivider appears only between points, so there are two dividers and none after
         * the last point.
         */
        internal var lambda_17: (@Composable ColumnScope.() -> Unit) = {
            DrawerFeaturePoint(
                Icons.Outlined.AutoAwesome,
                "AI 应用发现",
                "用首页作品流、发现页卡片和排行榜，让用户快速找到值得体验的 AI 应用。"
            )
            DrawerInfoDivider()
            DrawerFeaturePoint(
                Icons.Outlined.Hub,
                "体验与互动",
                "支持直接打开作品、点赞、收藏、评论和社区讨论，让反馈沉淀到作品生态里。"
            )
            DrawerInfoDivider()
            DrawerFeaturePoint(
                Icons.Outlined.RocketLaunch,
                "创作者连接",
                "为创作者提供作品展示、审核状态、上线服务和数据入口，连接顷悟创作能力与 Wovoon 分发场景。"
            )
        }
    }

    /**
     * Lambdas for the post composer's draft and cloud lists; the LazyItemScope ones must run as
     * items of a lazy list.
     */
    object MobilePostComposerKt {
        /**
         * Same text and size as lambda_10, but its RowScope receiver means it can run only inside
         * a Row.
         */
        internal var lambda_1: (@Composable RowScope.() -> Unit) = {
            Text("草稿", fontSize = 16.sp)
        }

        /** The head of the drafts page's list of drafts kept on this device. */
        internal var lambda_10: (@Composable LazyItemScope.() -> Unit) = {
            Text("草稿", fontSize = 16.sp)
        }

        /** The drafts page's empty state when no draft is kept on this device. */
        internal var lambda_11: (@Composable LazyItemScope.() -> Unit) = {
            Text("还没有本机草稿", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        /** The cloud list's loading row. */
        internal var lambda_12: (@Composable LazyItemScope.() -> Unit) = {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }

        /** The cloud list's note that the server lists at most the newest 100 posts. */
        internal var lambda_14: (@Composable LazyItemScope.() -> Unit) = {
            Text("只显示最近 100 篇", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}
