/*
 * Keeps a fixed set of skill definitions, each a name, a one-line summary and a markdown body, and
 * writes them into the workspace's skills directory. ensureExtracted writes one SKILL.md per
 * built-in, putting a front-matter block with the name and summary before the body, then calls
 * extractBundledSkills. summaries works from the directories that exist under skillsDir, not from
 * the list, so the built-ins only show up there after ensureExtracted has run. For each directory
 * it looks up the summary in the built-in list first, then in a fallback map, then uses a generic
 * label.
 */
package com.obrivex.android.runtime

import com.obrivex.android.persistence.AtomicFile
import com.obrivex.android.persistence.WorkspaceLayout
import okio.Path

object BuiltinSkills {
    /**
     * name is both the directory name under skillsDir and the key that summaries matches
     * directories against, so renaming a skill changes its path on disk and its summary lookup
     * together.
     */
    data class Skill(val name: String, val summary: String, val body: String)

    /**
     * Each body is a raw string written word for word after the front matter; its text is guidance
     * for the agent and nothing here parses it.
     */
    private val skills = listOf(
        Skill(
            name = "game-design-planning",
            summary = "做网页小游戏前先走这套：澄清玩法→定核心循环→落『策划案.md』→再实现。",
            body = """# game-design-planning

做"游戏 / 玩法 / 关卡 / 数值 / 策划案"类任务时，按下面流程走，别一上来就写代码。

## 1. 澄清（用 ask_user，一次一个）
依次问清：核心玩法（一句话能玩起来的循环）、目标用户/难度、风格基调、参考对标、必须有/明确不要、范围（最小可玩 demo 还是完整版）。每点给 2-4 个互斥选项。

## 2. 核心循环
用一句话写出"玩家每 5-15 秒在重复做什么、得到什么反馈、为什么想继续"。没有清晰核心循环就别往下做。

## 3. 落『策划案』
用 **`deliver_doc(title="策划案", content=完整 markdown)`** 交付策划案——这样会在对话里生成一张**卡片**给老大点开阅读（用内置 Markdown 阅读器）。**不要**用 save_to_outputs 写策划案（那样不出卡片、还会直接弹开）。
内容含：一句话定位、核心循环、操作方式（**触摸优先**，竖屏）、胜负条件、数值/难度曲线、UI 草图（文字描述）、美术风格（程序化绘制方案）、音频（WebAudio 方案）。

## 4. 实现（网页单文件优先）
- 入口 `index.html`，Canvas 渲染主体，requestAnimationFrame 主循环。
- **触摸事件**（touchstart/touchmove/pointer），适配手机竖屏，禁止依赖鼠标悬停/键盘。
- 美术用 Canvas/SVG/emoji 程序化绘制；音效/BGM 用 WebAudio 合成。
- 自包含、不外链大资源。**一次写完整份**，用 `deliver_app(title, content)` 交付（生成应用卡片，点开用内置 WebView 运行）。

## 5. 收手
能玩起来就交付，一两句话说清怎么玩。别在同一轮反复重写。""",
        ),
        Skill(
            name = "art-designer",
            summary = "深度模式下用 art_designer 工具生成真实美术资产（豆包生图）的提示词规范。",
            body = """# art-designer —— 真实美术资产生成

深度模式开启时，用 `art_designer` 工具调豆包生图，给游戏/应用生成真实美术。

## 何时调
- 角色 / 怪物 / NPC、道具 / 物品 / 卡牌、图标 / 按钮、背景 / 场景、纹理 / 贴图、装饰元素。
- 一个作品按需多次调用，把要用到的图都生成出来，存到 `outputs/{slug}/assets/`。

## 提示词怎么写（关键）
- **中性主体**：描述清楚画什么（造型/材质/配色/风格），但**不要写具体 IP / 真人 / 版权角色**。
- 按核心玩法和用户需求明确视角 / 朝向（正侧面、正俯视、正面、45 度、等距、2.5D 斜俯视等），构图居中，透明底素材用**纯平涂背景**方便抠图与合成。
- 角色 / 道具 / 图标等要抠透明的资产，提示词里绝对不要出现“投影 / 阴影 / 光影”等影子词；抠图不限制视角，只限制这些会诱发影子的词。这些影子词只允许用于不抠图的 `opaque` 场景 / 背景图。
- 风格统一：同一作品里所有图用同一套画风描述（如「扁平卡通」「像素」「2.5D 卡通」），保证协调。

## 游戏类型默认视角
先识别官网玩法分类（休闲益智、解谜推理、街机闯关、动作冒险、射击飞行、体育竞技、音乐节奏、模拟养成、策略战棋、塔防、Roguelike、角色扮演、卡牌桌游、文字冒险、派对互动、沙盒创造、三消合成、平台跳跃、赛车竞速、格斗对战、放置挂机、棋类对弈、末日生存、种植经营等），再按主轴玩法归到视角族；融合品类以主轴循环为准。
- 正侧面横版动作族：街机闯关、平台跳跃、横版跑酷、2D 格斗、横版动作冒险、2D 类魂、银河城、横版 STG。角色、敌人、道具、跳台、地面、墙体、障碍默认写“正交视角，完全 90 度正侧面”；地面条、平台边缘、横版远景默认写“可水平无缝循环”。
- 正俯视战术 / 地图族：策略战棋、塔防、RTS、MOBA 规则层、4X 局部战斗图、俯视射击、坦克、迷宫、城市建造、工厂物流、农场经营、沙盒方块地图。单位、塔、建筑、怪物、资源点默认“完全垂直 90 度正俯视”；地块、道路、水面、草地、传送带、农田默认四方连续或 Tilemap 拼接。
- 纵向卷轴飞行族：竖版飞机大战、纵向 STG、弹幕地狱、竖屏飞行射击。机体、敌机、BOSS、子弹道具默认正俯视；背景默认可垂直无缝循环，玩家向上推进时背景视觉流向向下。
- 第一 / 第三人称体验族：FPS、TPS、潜行、恐怖、生存恐怖、第一/第三人称动作冒险、步行模拟、密室逃脱。道具用正面或正侧面产品图，敌人/NPC 用正面或三视图参考；房间和关卡概念图默认不循环，只有墙纸、地板、材质贴图才无缝。
- 驾驶 / 竞速 / 载具族：赛车竞速、卡丁、摩托、越野、飞行/船舶/火车/机甲驾驶。车辆视角跟运行时镜头绑定：俯视赛车用正俯视，横版载具用正侧面，追尾/菜单展示才可用正前 3/4；无尽道路、护栏、路面纹理按前进方向循环。
- 棋盘 / 卡牌 / 桌游 UI 族：卡牌桌游、棋类对弈、构筑卡牌、桌游、博弈残局。卡面、棋子、麻将/扑克、骰子、图标默认正面或正俯视；棋盘、牌桌默认正俯视，卡背/桌布可四方连续。
- 益智 / 消除 / 合成 / 放置 UI 族：休闲益智、三消合成、放置挂机、Match、Merge、点击增量、时间管理。方块、宝石、合成物、按钮、奖励图标默认正面或正俯视；棋盘格、槽位、合成区默认 UI 正面或正俯视。
- 模拟养成 / 文字叙事族：模拟养成、恋爱/偶像、文字冒险、AVG、视觉小说、互动电影、教育严肃游戏。立绘、头像默认正面半身；道具图标正面产品图；场景 CG / 房间图默认不循环。
- 体育 / 派对 / 音乐节奏族：体育竞技、音乐节奏、派对互动、问答、迷你游戏合集。器材、note、徽章、按钮默认正面或正俯视；球场/台球/棋盘默认正俯视；横版滑雪/跑酷才正侧面与水平循环。
- 45 度、等距、2.5D 斜俯视、三分之二俯视只能在用户明确要求、策划案明确主镜头就是该视角、或资产是菜单展示概念图时使用。

## 抠透明
- 角色 / 道具 / 图标等要抠透明的：`delivery_mode=transparent` + 纯色幕布；必须写「单一主体、居中、四周留白、无场景/无文字/无分格」。亮色主体用黑底，暗色主体用白底，黑白混合用绿幕。后端每张图只生图一次，抠图在同图上调阈值，不会自动重生；失败先改 prompt，同一资产最多手动再试 1 次。
- 大场景背景 / 整图：`delivery_mode=opaque`。

## 用进代码
- 生成后工具会返回相对路径（assets/xxx.png）。在 HTML/CSS/JS 用相对路径引用：
  `<img src="assets/hero.png">`、`background:url(assets/bg.png)`、Canvas `ctx.drawImage(img,...)`。
- 尺寸：角色/道具用 1024x1024 或更小；背景按场景比例。

## 注意
- 生图消耗 token、较慢，按需生成，别滥用。
- 没开深度模式时**不要**调 art_designer，用程序化绘制即可。""",
        ),
        Skill(
            name = "web-design-engineer",
            summary = "做网页应用/工具时的工程与视觉规范（移动端 WebView 优先）。",
            body = """# web-design-engineer

做"网页应用 / 工具 / 落地页 / 原型"类任务时遵循：

## 工程
- 入口 `index.html`，必要时拆 `style.css` / `app.js`，都放同一个 outputs/{slug}/ 下，用相对路径互相引用。
- 自包含、不依赖联网 CDN（WebView 离线也能跑）。
- 语义化 HTML + 现代 CSS（fl/grid、CSS 变量），JS 用原生即可，别引重框架。

## 移动端（重点）
- viewport meta：`width=device-width, initial-scale=1, viewport-fit=cover`。
- 触摸优先：按钮 ≥44px，pointer/touch 事件，不要 hover-only 交互。
- 竖屏友好、单列布局优先；尊重安全区（env(safe-area-inset-*)）。

## 视觉
- 干净配色 + 一致圆角/间距；深浅色都能看。
- 动效克制（transform/opacity 过渡），避免卡顿。

写完 save_to_outputs(name=index.html, open=true) 自动在预览里打开。""",
        ),
    )

    // Fallback one-line summaries for skills not defined above.
    private val skillSummaries = mapOf(
        "code-audit" to "代码审计：系统性排查 bug / 安全 / 质量问题。",
        "skill-creator" to "造技能：创建/优化 SKILL.md 技能包。",
        "ddg-web-search-1.0.0" to "联网搜索：用 DuckDuckGo 检索外部资料。",
        "clawhub" to "ClawHub 工具集。",
        "miaoxiaowu-appearance" to "喵小悟形象/桌宠外观规范。",
    )

    /** Ensure each built-in's SKILL.md exists under skillsDir. */
    fun ensureExtracted(layout: WorkspaceLayout) {
        // This runs for every built-in on each call and does not check whether the file already
        // exists, so a SKILL.md for these names is written again from the text below every time.
        for (sk in skills) {
            val dir = layout.skillsDir.resolve(sk.name)
            val path = dir.resolve("SKILL.md")
            // For example, the file for web-design-engineer starts with a --- line, then name:
            // web-design-engineer, then summary: followed by its summary, a closing --- line, a
            // blank line, and then the body.
            val content = "---\nname: ${sk.name}\nsummary: ${sk.summary}\n---\n\n${sk.body}"
            AtomicFile.writeString(content, path)
        }
        // Called only after all built-ins have been written.
        extractBundledSkills(layout)
    }

    fun summaries(layout: WorkspaceLayout): String {
        // Only directories are listed, so any skill folder counts, whether it came from the
        // built-ins, the bundled extraction or somewhere else.
        val all = AtomicFile.listDirs(layout.skillsDir)
        // With no skill directories, a fixed placeholder line is returned instead of an empty
        // string.
        if (all.isEmpty()) return "（暂无技能）"
        // Sorting by name keeps the output order stable whatever order the listing returns. For
        // example, a directory named clawhub has no built-in entry, so its line is taken from the
        // fallback map, while a directory found in neither table gets the generic 技能包 label.
        return all.sortedBy { it.name }.joinToString("\n") { d ->
            val summary = skills.find { it.name == d.name }?.summary ?: skillSummaries[d.name] ?: "技能包"
            "- **${d.name}**：$summary"
        }
    }
}
