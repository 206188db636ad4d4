/*
 * Builds a small, self-consistent game data set as files. Each writer assembles bytes with
 * DataOutputStream in the field order the game's loaders read, and write stores them under root.
 * main takes root from the first argument and calls the writers in turn, then adds five silent
 * MIDI files. Strings use string(), the length-prefixed layout the game reads, except in cfg.bin,
 * which uses writeUTF and is XORed with a repeating key. BattleTest and the game play through the
 * events, scenes and regions written here, so ids used across them must stay in step.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files under src/main/resources in the formats their readers read:
 * cfg.bin, data.bin, scene/, mapdata/, effect.bin, blank placeholder pictures and silent music.
 * Run: mvn -q test-compile && java -cp target/test-classes unnamed.DataWriter
 */
public final class DataWriter {
    private static File root;

    public static void main(String[] args) throws Exception {
        // Defaults to the project's resource folder when no argument is given.
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        writeConfig();
        writeData();
        writeScenes();
        writeEffects();
        writePictures();
        // Writes audio/0.mid through audio/4.mid.
        for (int i = 0; i <= 4; i++) {
            // a MIDI file of one empty track: silent placeholder music
            write("audio/" + i + ".mid", new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
        }
    }

    // ---- cfg.bin: GameConfig.loadConfig ----

    private static void writeConfig() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // title entries: name, nav page, action code
        Object[][] entries = {
                {"新的游戏", -1, 1}, {"继续游戏", 1, 2}, {"读取存档", 1, 0}, {"双倍经验", -1, 8},
                {"音量设置", 3, 3}, {"连接设置", 4, 7}, {"游戏帮助", 2, 9}, {"更多游戏", -1, 10}, {"退出游戏", -1, 11}};
        // Entry count first, then each entry's name, page and action code.
        out.writeInt(entries.length);
        for (Object[] e : entries) {
            out.writeUTF((String) e[0]);
            out.writeInt((Integer) e[1]);
            out.writeInt((Integer) e[2]);
        }
        out.writeUTF("(游戏帮助)|方向键或２、５、４、６键行走，|确认键、左软键或１键确认，|右软键或３键打开菜单，|８键换装，|战斗中７键自动攻击，|９键自动逃跑。|"
                + "走进村民可与其交谈，|走到出口可进入野外。|野外会遇到敌人，|打败敌人获得经验、|银币和物品。|等级提升时，|角色会学会新的法术。|"
                + "菜单中可以装备、|使用物品和法术，|以及保存和读取记录。");
        out.writeUTF("http://localhost/");     // more games
        // Four empty strings follow.
        for (int i = 0; i < 4; i++) {
            out.writeUTF("");                  // SMS strings: no SMS service here
        }
        out.writeBoolean(false);               // trade: the rescue stays an SMS payment
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeUTF("1");                     // part
        out.writeUTF("0");
        out.writeUTF("");
        // skill unlocks per role: level, skill id
        short[][] unlocks = {{2, 24}, {2, 22}};
        out.writeInt(unlocks.length);
        for (short[] u : unlocks) {
            // Each row is written as a count followed by its shorts.
            out.writeInt(u.length);
            for (short v : u) {
                out.writeShort(v);
            }
        }
        String[] names = {"村长", "商人", "村民", "旅人"};
        out.writeInt(names.length);
        for (String n : names) {
            out.writeUTF(n);
        }
        out.writeInt(4);                       // the rescue item
        // level tables: first level, then exp to next, max HP, max MP, stats 6-10 for each level
        int[][] levels = {
                {1, 20, 120, 40, 22, 14, 8, 6, 12, 50, 150, 50, 26, 16, 10, 7, 13, 100, 180, 60, 30, 18, 12, 8, 14,
                        200, 210, 70, 34, 20, 14, 9, 15},
                {1, 20, 90, 60, 14, 22, 6, 10, 10, 50, 110, 75, 16, 26, 7, 12, 11, 100, 130, 90, 18, 30, 8, 14, 12,
                        200, 150, 105, 20, 34, 9, 16, 13}};
        out.writeInt(levels.length);
        for (int[] l : levels) {
            out.writeInt(l.length);
            for (int v : l) {
                out.writeInt(v);
            }
        }
        String[] hints = {"提示：右软键打开菜单。", "提示：野外的敌人会掉落物品。", "提示：记得经常存档。"};
        out.writeInt(hints.length);
        for (String h : hints) {
            out.writeUTF(h);
        }
        // Every byte is XORed with the key byte at its index modulo the key length. The 9-byte key
        // means byte 10 uses key[1]. The unencoded length is written in front.
        byte[] data = bytes.toByteArray();
        byte[] key = "GodLegend".getBytes();
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        new DataOutputStream(file).writeInt(data.length);
        file.write(data);
        write("cfg.bin", file.toByteArray());
    }

    // ---- data.bin: loadActorDefs, loadItemDefs, loadEvents ----

    private static void writeData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // id, name, picture role stats[19], skill codes, reserved, drops
        Object[][] actors = {
                {1, "云飞", "0 1 1 0 120 120 40 40 22 14 8 6 12 10 5 60 0 0 0 0 0", "23", "", ""},
                {2, "灵儿", "1 2 1 0 90 90 60 60 14 22 6 10 10 5 10 60 0 0 0 0 0", "20 21", "", ""},
                {11, "山贼", "2 0 1 12 60 60 20 20 16 10 5 4 9 5 5 20 0 0 0 0 30", "0 -2 0 25 25", "", "1 50"},
                {12, "野狼", "3 0 1 8 45 45 0 0 18 5 3 2 14 10 10 30 0 0 0 0 15", "0 0 -1", "", "3 40"}};
        out.writeInt(actors.length);
        for (Object[] a : actors) {
            out.writeInt((Integer) a[0]);
            string(out, (String) a[1]);
            for (int i = 2; i < 6; i++) {
                // Non-empty fields get a closing ';'; empty ones are written as zero-length
                // strings.
                string(out, ((String) a[i]).length() > 0 ? a[i] + ";" : "");
            }
        }
        // id, kind, name, description, price, effects, requirements
        Object[][] items = {
                {1, 0, "金创药", "恢复一人50点体力", 20, "1 7 1 50 1 0", ""},
                {2, 1, "回春散", "全体恢复30%体力", 60, "1 7 0 30 1 0", ""},
                {3, 2, "还魂丹", "复活一人并恢复50%体力", 100, "2 7 0 50 1 0", ""},
                {4, 3, "起死回生丹", "全体复活，体力法力全满", 500, "2 7 0 100 0 100", ""},
                {5, 10, "铁剑", "攻击+10，云飞专用", 80, "3 1 2 6 1 10", ""},
                {6, 11, "布衣", "防御+5", 60, "4 0 1 8 1 5", ""},
                {7, 12, "玉簪", "法攻+8，灵儿专用", 90, "4 2 1 7 1 8", ""},
                {20, 20, "回春术", "恢复一人60点体力", 0, "5 7 5 0 1 60 1 0", ""},
                {21, 21, "甘霖", "全体恢复30%体力", 0, "5 7 10 0 0 30 1 0", ""},
                {22, 22, "回魂术", "复活一人", 0, "5 7 15 0 0 50 1 0", ""},
                {23, 24, "火球术", "对一个敌人造成30点伤害", 0, "6 7 6 0 1 30 1 0", ""},
                {24, 25, "雷暴", "对全体敌人造成20点伤害，三回合降低防御", 0, "6 7 12 0 1 20 1 0", "8 0 -30 3"},
                {25, 24, "劈砍", "对一人造成15点伤害", 0, "6 7 5 0 1 15 1 0", ""},
                {30, 30, "村长的信", "出村的凭证", 0, "7 0", ""}};
        out.writeInt(items.length);
        for (Object[] it : items) {
            out.writeInt((Integer) it[0]);
            out.writeByte((Integer) it[1]);
            string(out, (String) it[2]);
            string(out, (String) it[3]);
            out.writeShort((Integer) it[4]);
            // Effects always get ';', even though requirements get it only when present.
            string(out, it[5] + ";");
            string(out, ((String) it[6]).length() > 0 ? it[6] + ";" : "");
        }
        // events: id, repeating, script
        Object[][] events = {
                {0, false, "join 1;join 2;money 200;item 1 3;item 3 1;item 5 1;item 6 1;if \"double=1\" 1;exp 2;map 1 5 5 2;"},
                {1, false, "scroll 12 10 4;talk 2 \"客官，欢迎来到云溪村！\";map 1 5 5 2;"},
                {2, false, "talk 1 \"把这封信带上，出村时给守卫看。\";item 30 1;skill 1 24;money 100;script 3 \"cspeed 3,xmove 3,wait 14,xmove -3,wait 14,\";"},
                {6, true, "if \"event[6]=1\" 1;hero 1;if \"event[6]=0\" 1;hero 0;talk -1 \"换好了衣服。\";"},
                {7, false, "before \"山贼：此路是我开！\";after \"山贼：好汉饶命！\";fight 0 0 21 1 11;"},
                {8, false, "show 1;place 1 17 8 3;talk 4 \"你打通了山路，云溪村得救了！\";stage 0 2;"}};
        out.writeInt(events.length);
        for (Object[] e : events) {
            out.writeInt((Integer) e[0]);
            out.writeBoolean((Boolean) e[1]);
            // Every event starts as not yet taken.
            out.writeBoolean(false);
            string(out, (String) e[2]);
        }
        write("data.bin", bytes.toByteArray());
    }

    // ---- scene/N.sce and mapdata/N.map: TileMap.load, readLayers ----

    private static void writeScenes() throws IOException {
        // town: walls around, an exit east at (15,7)
        byte[][] town = room(16, 14);
        // Opens the east wall at (15,7) as the exit.
        town[7][15] = 1;
        // Puts two wall tiles inside the town, at (8,6) and (8,7).
        town[6][8] = 0;
        town[7][8] = 0;
        mapData(1, town);
        // A region lists tiles as "x,y" separated by '/', then '#', its script and a closing '$'.
        // This exit sends the player back until item 30 is held.
        scene(1, 1, 1, "", "15,7/#if \"item[30,1]=0\" 2;talk 3 \"先去见村长吧。\";back;if \"item[30,1]=1\" 1;map 2 1 7 1;$",
                "music 0.mid;trigger 1;", new Object[][]{
                        {1, "村长", 3, 3, 2, "stand", "", 0, "talk 1 \"最近野外不太平。\";ask 1 \"你愿意去看看吗？\" \"愿意|不愿意\";if \"choice=0\" 1;trigger 2;if \"choice=1\" 1;talk 1 \"那就先歇歇吧。\";"},
                        {2, "村民", 10, 4, 2, "wander", "", 2, "random 2;if \"random=0\" 1;talk 3 \"今天天气不错。\";if \"random=1\" 1;talk 3 \"听说野外有山贼。\";"},
                        {3, "村民", 4, 10, 1, "script", "xmove 3;wait 14;xmove -3;wait 14;", 0, "talk 3 \"我在巡逻。\";"},
                        {4, "商人", 12, 10, 2, "stand", "", 0, "ask 2 \"要买点什么？\" \"购买|卖出\";if \"choice=0\" 1;shop 1 2 3 5 6 7;if \"choice=1\" 1;sell;"}});
        // field: an exit west at (0,7), a rock at (18,8) in front of the way out east
        byte[][] field = room(20, 16);
        field[7][0] = 1;
        // Walls off column 16, then reopens (16,8) as the only way east.
        for (int y = 1; y < 15; y++) {
            field[y][16] = 0;
        }
        field[8][16] = 1;
        // The rock at (18,8) blocks the east exit opened at (19,8) until the traveller's script
        // rewrites that tile.
        field[8][18] = 0;
        field[8][19] = 1;
        mapData(2, field);
        scene(2, 2, 2, "20 11 60 50 40 12 40 50 60",
                "0,7/#map 1 14 7 3;$8,8/8,9/#trigger 7;$19,8/#trigger 8;$",
                "music 0.mid;", new Object[][]{
                        {1, "旅人", 17, 7, 2, "stand", "", 0, "talk 4 \"石头挡住了去路，我来帮你搬开。\";freeze 1;anim 1 4*2*3;tile 0 18 8 1;tile 2 18 8 0;freeze 0;hide 1;"}});
    }

    /** Rows of base tiles: 1 floor, 0 wall (left black), walls all around. */
    private static byte[][] room(int w, int h) {
        byte[][] rows = new byte[h][w];
        // Only the interior is set to 1, so the border rows and columns stay 0, which is wall.
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                rows[y][x] = 1;
            }
        }
        return rows;
    }

    private static void mapData(int id, byte[][] base) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int h = base.length;
        int w = base[0].length;
        out.writeInt(w);
        out.writeInt(h);
        // Writes width, height and the byte 2, then the base layer row by row, then a second layer
        // derived from it.
        out.writeByte(2);
        for (byte[] row : base) {
            out.write(row);
        }
        for (byte[] row : base) {
            for (byte b : row) {
                out.writeByte(b == 0 ? 7 : 0);   // what actors walk on: under 7 passable
            }
        }
        // A trailing zero byte ends the record.
        out.writeByte(0);
        write("mapdata/" + id + ".map", bytes.toByteArray());
    }

    private static void scene(int id, int pic, int map, String spawns, String regions, String script, Object[][] actors)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(pic);
        out.writeByte(map);
        // The spawn string gets its ';' only when non-empty; the town writes an empty one.
        string(out, spawns.length() > 0 ? spawns + ";" : "");
        out.writeBoolean(false);
        string(out, regions);
        string(out, script);
        out.writeInt(actors.length);
        for (Object[] a : actors) {
            int kind = (Integer) a[0];
            out.writeByte(kind);
            string(out, (String) a[1]);
            out.writeShort((Integer) a[2]);
            out.writeShort((Integer) a[3]);
            out.writeByte((Integer) a[4]);    // direction
            out.writeByte(0);                 // state
            out.writeByte(1);                 // speed
            out.writeByte(3);                 // animation delay
            string(out, "4*2*2");
            // The actor's sprite field is its kind number as a string.
            string(out, String.valueOf(kind));
            string(out, (String) a[5]);
            string(out, (String) a[6]);
            out.writeByte((Integer) a[7]);    // wander range
            string(out, (String) a[8]);
        }
        write("scene/" + id + ".sce", bytes.toByteArray());
    }

    // ---- effect.bin: loadEffectsAndFrames ----

    private static void writeEffects() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);              // effect pictures effect_1, effect_2
        out.writeShort(2);
        out.writeByte(1);
        out.writeByte(2);               // frames in the picture
        out.writeByte(2);
        out.writeByte(2);
        // animations 1..7: 1 miss, 2/3 foe hits, 5/6 party hits (6 and 3 critical), 7 skills and items
        out.writeShort(7);
        for (int id = 1; id <= 7; id++) {
            boolean crit = id == 3 || id == 6;
            // Animation 1 has a 4-byte header and empty frames. The others have 5 bytes, with the
            // third set to 2 for the critical animations 3 and 6.
            byte[] header = id == 1 ? new byte[]{0, 0, 0, 0} : new byte[]{0, 1, (byte) (crit ? 2 : 0), 0, 0};
            // Two frames for animation 1 and three for the rest; the count written is one more.
            int frames = header.length - 2;
            out.writeShort(frames + 1);
            out.writeShort(header.length);
            out.write(header);
            for (int f = 0; f < frames; f++) {
                if (id == 1) {
                    out.writeShort(0);
                } else {
                    out.writeShort(5);   // picture, frame, dx, dy, layer
                    // Animation 7 uses picture 2 and the rest use picture 1, alternating between
                    // frames 0 and 1.
                    out.write(new byte[]{(byte) (id == 7 ? 2 : 1), (byte) (f % 2), -16, -16, 1});
                }
            }
        }
        write("effect.bin", bytes.toByteArray());
    }

    // ---- blank placeholder pictures, one flat colour each ----

    private static void writePictures() throws IOException {
        png("other/0.png", 120, 60, 0xC04040);      // intro pictures
        png("other/1.png", 120, 60, 0x40C040);
        png("other/2.png", 120, 60, 0x4040C0);
        png("other/3.png", 176, 208, 0x806040);     // title
        png("other/4.png", 96, 16, 0xF8B610);       // title2: 6 arrow frames
        png("other/5.png", 20, 8, 0xF8B610);        // title3: 2 arrows
        png("other/6.png", 128, 224, 0xE0E0E0);     // ascii: 8x16 glyphs
        png("other/7.png", 66, 8, 0xE0E0E0);        // statenum: 0-9 and '/'
        png("other/8.png", 24, 8, 0xF0D060);        // flag
        png("other/9.png", 32, 8, 0xE0C821);        // border corners
        png("other/10.png", 16, 4, 0xE0C821);       // otherborder corners
        png("other/11.png", 24, 8, 0xFFFF00);       // self
        png("other/12.png", 21, 7, 0xFFD700);       // star
        png("other/13.png", 148, 42, 0xD0A080);     // charface
        png("other/14.png", 9, 27, 0x303030);       // statebar
        png("other/15.png", 54, 8, 0xFFFFFF);       // goodsnum
        png("other/16.png", 128, 16, 0x80C0FF);     // itemicon
        png("other/23.png", 24, 12, 0x00FF00);      // cursor
        png("other/24.png", 24, 12, 0xFF0000);      // cursor1
        png("other/25.png", 24, 20, 0xFFD700);      // gold
        png("other/26.png", 9, 30, 0x503A20);       // fmp6
        png("other/28.png", 176, 50, 0x6A4020);     // mainpanel
        png("other/29.png", 152, 14, 0xF0E0C0);     // charname
        png("other/30.png", 182, 14, 0xF0D060);     // property
        png("other/31.png", 176, 50, 0x6A4020);     // goodspanel
        png("other/34.png", 20, 36, 0xB89E00);      // barborder
        png("other/35.png", 54, 66, 0x503A20);      // fmp1
        png("other/36.png", 144, 18, 0xC08040);     // fmp2: command icons
        png("other/37.png", 30, 20, 0x503A20);      // fmp3
        png("other/38.png", 112, 4, 0x503A20);      // fmp4
        png("other/39.png", 4, 30, 0x503A20);       // fmp5
        png("other/43.png", 70, 9, 0xFF4040);       // subhp
        png("other/44.png", 70, 9, 0x40FF40);       // addhp
        png("other/45.png", 70, 9, 0x8080FF);       // submp
        png("other/46.png", 70, 9, 0x40FFFF);       // addmp
        png("other/51.png", 128, 32, 0xA0A0A0);     // itemface
        png("mappic/1.png", 32, 16, 0x5A8A3A);      // town tiles
        png("mappic/2.png", 32, 16, 0x3A6A2A);      // field tiles
        // Six sprite sheets, sprite/0 to sprite/5; "hero 1" switches the player from sprite_0 to
        // sprite_1.
        int[] sprites = {0x2040FF, 0xFF40A0, 0xA0A0A0, 0x40A040, 0xA06020, 0xC0C000};
        for (int i = 0; i < sprites.length; i++) {
            png("sprite/" + i + ".png", 192, 32, sprites[i]);
        }
        png("fighter/0.png", 128, 40, 0x2040FF);    // party: 4 frames
        png("fighter/1.png", 128, 40, 0xFF40A0);
        png("fighter/2.png", 80, 40, 0x806040);     // foes: 2 frames
        png("fighter/3.png", 80, 40, 0x909090);
        png("effect/1.png", 64, 32, 0xFFFFFF);      // effect pictures: 2 frames
        png("effect/2.png", 64, 32, 0xFF8000);
        png("effect/20.png", 176, 166, 0x2A4A1A);   // battle backgrounds
        png("effect/21.png", 176, 166, 0x4A3A2A);
    }

    private static void png(String name, int w, int h, int rgb) throws IOException {
        // A solid image of the given size and RGB colour.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        write(name, bytes.toByteArray());
    }

    /** Util.readString's layout: a length byte, 255 then a byte-swapped 16-bit length, UTF-8. */
    private static void string(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        if (b.length < 255) {
            out.writeByte(b.length);
        } else {
            out.writeByte(255);
            // The two length bytes are swapped: 300 is 0x012C and goes out as bytes 0x2C, 0x01
            // after the 255 marker.
            out.writeShort((b.length & 0xFF) << 8 | b.length >> 8 & 0xFF);
        }
        out.write(b);
    }

    private static void write(String name, byte[] data) throws IOException {
        File file = new File(root, name);
        // Creates missing folders; an existing file is overwritten.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
